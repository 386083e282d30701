package glass.relay.bridge.meet

import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject

/**
 * The glasses moment: one person's wait for a first photo and then a first
 * video from the glasses.
 *
 * This file is the pure state machine: album counts and imported album rows
 * in, one step out. It keeps no clock of its own: every time is a parameter.
 */
class GlassesMoment private constructor(
    step: Step,
    floor: Int?,
    waiting: Int?,
    importStartedMs: Long?,
    photo: Landed?,
    photoTold: Boolean,
    video: Landed?,
    problem: String?,
    videos: Int? = null,
    videoFloor: Int? = null,
) {
    /** PHOTO: waiting for the first photo. VIDEO: the photo landed, the video
     *  is next. LANDING: the video landed and is on the stage. RECORD: the
     *  slide settled. RECORDING: a recording was started. IMPORT_PHOTO /
     *  IMPORT_VIDEO: a new row is waiting to be imported. IMPORTING_PHOTO /
     *  IMPORTING_VIDEO: this side started the import and awaits its rows. */
    var step: Step = step
        private set

    /** The album count baseline for the waiting step: a count past it is a
     *  new row. */
    var floor: Int? = floor
        private set

    /** The last album count seen. */
    var waiting: Int? = waiting
        private set

    /** When this side started the running import: album entries imported
     *  earlier are not matched. */
    var importStartedMs: Long? = importStartedMs
        private set

    /** The photo, once it has landed. */
    var photo: Landed? = photo
        private set

    /** Whether the photo has already been told. */
    var photoTold: Boolean = photoTold
        private set

    /** The video, once it has landed. */
    var video: Landed? = video
        private set

    /** A problem key for the stage, null for none: [NO_VIDEO_LINE] or the
     *  trimmed problem an import reported. */
    var problem: String? = problem
        private set

    /** The last album video count seen. */
    var videos: Int? = videos
        private set

    /** The video count baseline: a video count past it offers the video
     *  import. */
    var videoFloor: Int? = videoFloor
        private set

    enum class Step {
        PHOTO,
        IMPORT_PHOTO,
        IMPORTING_PHOTO,
        VIDEO,
        IMPORT_VIDEO,
        IMPORTING_VIDEO,

        /** The video landed; advances to RECORD when the slide settles. */
        LANDING,

        /** The slide settled; a recording may start. */
        RECORD,

        /** A recording was started. */
        RECORDING,
    }

    /**
     * One landed row.
     */
    data class Landed(
        val id: String,
        val isVideo: Boolean,
        val atMs: Long,
        /** The clip's length in seconds, 0 when unknown. */
        val seconds: Int = 0,
    ) {
        /** The event kind for this row. */
        val eventKind: String get() = if (isVideo) VIDEO_LANDED else PHOTO_LANDED
        val event: MeetEvent get() = if (isVideo) MeetEvent.VideoLanded(atMs, seconds) else MeetEvent.PhotoLanded(atMs)

        /** The event payload: the time, and for a video its length too. */
        @get:Throws(JSONException::class)
        val eventData: JSONObject
            get() = JSONObject().put("at", atMs).apply { if (isVideo) put("seconds", seconds) }

        companion object {
            const val PHOTO_LANDED = "photo_landed"
            const val VIDEO_LANDED = "video_landed"
        }
    }

    /** A newcomer's moment: waiting for the first photo, with the current
     *  album count as its floor. */
    constructor(waiting: Int? = null) : this(Step.PHOTO, waiting, waiting, null, null, false, null, null)

    /**
     * A confirmed album count from the glasses. In PHOTO a count past the
     * floor offers the photo import. In VIDEO a video count past the video
     * floor offers the video import; without a video count, an album count
     * past the floor does. Both floors only bend down here.
     */
    fun counted(waiting: Int?, videos: Int? = null) {
        this.waiting = waiting
        // Here `videos` is this call's argument, not the property.
        if (videos != null) {
            this.videos = videos
            // The first video count seen becomes its own baseline, so it never offers the import.
            val base = videoFloor ?: videos
            if (this.step == Step.VIDEO && videos > base) {
                step = Step.IMPORT_VIDEO
                if (problem == NO_VIDEO_LINE) problem = null
            }
            // The floor only bends down. Example: floor 4, count 2 makes it 2, so a later count of
            // 3 is new.
            videoFloor = minOf(base, videos)
        }
        // A missing album count leaves the floor and step as they are.
        if (waiting == null) return
        // With no floor, any positive count is taken as new rows.
        val existing = floor ?: 0
        if (waiting > existing) when (step) {
            Step.PHOTO -> {
                step = Step.IMPORT_PHOTO
            }
            // An album count only stands in when this call carries no video count.
            Step.VIDEO -> if (videos == null) {
                step = Step.IMPORT_VIDEO
            }
            else -> {}
        }
        floor = minOf(existing, waiting)
    }

    /**
     * Stamp the import this side just started and clear any problem.
     */
    fun importing(atMs: Long) {
        // Only a waiting or offered step can start an import. Otherwise the function returns
        // before the stamp and the problem are touched.
        step =
            when (step) {
                Step.PHOTO, Step.IMPORT_PHOTO -> Step.IMPORTING_PHOTO
                Step.VIDEO, Step.IMPORT_VIDEO -> Step.IMPORTING_VIDEO
                else -> return
            }
        importStartedMs = atMs
        problem = null
    }

    /**
     * The import finished: look for a row imported since it started, video
     * first, then photo. Returns the landed row for [tell], or null with the
     * step re-armed: a video import that found no video, with a video count
     * known, rebases the video floor and shows [NO_VIDEO_LINE] unless a
     * problem was reported. Outside an importing step nothing happens.
     */
    fun imported(
        album: List<MeetAlbumEntry>,
        problem: String?,
        zone: ZoneId,
    ): Landed? {
        val video =
            when (step) {
                Step.IMPORTING_PHOTO -> false
                Step.IMPORTING_VIDEO -> true
                else -> return null
            }
        // An entry without an import time counts as 0, as does a missing start. So once a positive
        // start is stamped, such entries never match.
        val fresh = album.filter { (it.importedAtMs ?: 0L) >= (importStartedMs ?: 0L) }
        // The stamp is used up whatever the outcome, so a later import must stamp again through
        // importing.
        importStartedMs = null
        // Video is looked for first even in a photo import: a video found there goes straight to
        // LANDING.
        newest(fresh, zone, video = true)?.let { landed ->
            this.video = landed
            step = Step.LANDING
            return landed
        }
        // A photo found in either import replaces any earlier photo and restarts the video wait,
        // with the album floor rebased on the last count.
        newest(fresh, zone, video = false)?.let { photo ->
            this.photo = photo
            step = Step.VIDEO
            floor = waiting
            return photo
        }
        // A blank reported problem counts as none, and any earlier problem is dropped here.
        val cleaned = problem?.trim()?.takeIf { it.isNotEmpty() }
        this.problem = cleaned
        // The video floor is rebased on the count that produced this import, so that count cannot
        // offer it again. A reported problem keeps IMPORT_VIDEO so the retry stays offered.
        if (video && videos != null) {
            videoFloor = videos
            this.problem = cleaned ?: NO_VIDEO_LINE
            step = if (this.problem == NO_VIDEO_LINE) Step.VIDEO else Step.IMPORT_VIDEO
            return null
        }
        // The album count still past the floor means unmatched rows remain, so the import is
        // offered again. Example: floor 3, waiting 5 gives IMPORT_*.
        val more = (waiting ?: 0) > (floor ?: 0)
        step =
            if (video) {
                if (more) Step.IMPORT_VIDEO else Step.VIDEO
            } else {
                if (more) Step.IMPORT_PHOTO else Step.PHOTO
            }
        return null
    }

    /**
     * Rows without a taken time are dropped. Ties on time go to the greater id, compared as
     * strings.
     */
    private fun newest(
        list: List<MeetAlbumEntry>,
        zone: ZoneId,
        video: Boolean,
    ): Landed? =
        list
            .filter { it.isVideo == video }
            .mapNotNull { e -> e.takenAtMs(zone)?.let { Landed(e.id, e.isVideo, it, e.seconds ?: 0) } }
            .maxWithOrNull(compareBy({ it.atMs }, { it.id }))

    /**
     * The event to tell for a landed row: a video always, a photo only the
     * first time. Null when silence is right.
     */
    fun tell(landed: Landed): MeetEvent? {
        if (landed.isVideo) return landed.event
        // photoTold is set only here, so photoCame alone never marks the photo as told.
        if (photoTold) return null
        photoTold = true
        return landed.event
    }

    /** A photo came in directly: while a photo is awaited it lands as the
     *  photo and the video wait starts. Null when no photo is awaited. */
    fun photoCame(
        id: String,
        atMs: Long,
    ): Landed? {
        // A photo during IMPORTING_PHOTO is ignored, and the running import's rows decide.
        if (step != Step.PHOTO && step != Step.IMPORT_PHOTO) return null
        val landed = Landed(id, isVideo = false, atMs)
        photo = landed
        problem = null
        step = Step.VIDEO
        floor = waiting
        return landed
    }

    /** Starts the video wait afresh, rebasing both floors on the counts seen
     *  now. Ignored once the video import is offered or later, unless
     *  [again]. */
    fun startVideo(again: Boolean = false) {
        // Allowed from the photo steps too, which skips the photo wait. The photo and photoTold
        // are kept.
        if (again ||
            step !in
            setOf(
                Step.IMPORT_VIDEO,
                Step.IMPORTING_VIDEO,
                Step.LANDING,
                Step.RECORD,
                Step.RECORDING,
            )
        ) {
            step = Step.VIDEO
            video = null
            problem = null
            importStartedMs = null
            floor = waiting
            // The video floor keeps its old value when no video count was ever seen.
            videos?.let { videoFloor = it }
        }
    }

    /** The slide settled: LANDING moves to RECORD. A no-op from any other
     *  step. */
    fun slid() {
        if (step == Step.LANDING) step = Step.RECORD
    }

    /** A recording started: RECORD moves to RECORDING. Refused from any other
     *  step. Returns whether it moved. */
    fun recording(on: Boolean): Boolean {
        // recording(false) never moves the step.
        if (on && step == Step.RECORD) {
            step = Step.RECORDING
            return true
        }
        return false
    }

    /** Whether the video import is offered. */
    val offersImport: Boolean get() = step == Step.IMPORT_VIDEO

    /** Whether an import started here is running. */
    fun isImporting(): Boolean = step == Step.IMPORTING_PHOTO || step == Step.IMPORTING_VIDEO

    /** The row on the stage: the photo while the video is awaited, the video
     *  (or else the photo) once landed, null otherwise. */
    val onStage: Landed?
        get() =
            when (step) {
                // From RECORD on, the stage shows nothing even though the video is kept.
                Step.PHOTO, Step.IMPORT_PHOTO, Step.IMPORTING_PHOTO, Step.RECORD, Step.RECORDING -> {
                    null
                }

                Step.VIDEO, Step.IMPORT_VIDEO, Step.IMPORTING_VIDEO -> {
                    photo
                }

                Step.LANDING -> {
                    video ?: photo
                }
            }

    /** Whether the stage shows the day: from LANDING on. */
    val showsDay: Boolean get() = step == Step.LANDING || step == Step.RECORD || step == Step.RECORDING

    /**
     * The copy is independent: every field is a value or an immutable Landed.
     */
    fun copy(): GlassesMoment = GlassesMoment(step, floor, waiting, importStartedMs, photo, photoTold, video, problem, videos, videoFloor)

    /**
     * equals and hashCode must list the same ten fields; add any new field to both.
     */
    override fun equals(other: Any?): Boolean =
        other is GlassesMoment && other.step == step && other.floor == floor && other.waiting == waiting && other.importStartedMs == importStartedMs &&
            other.photo == photo && other.photoTold == photoTold && other.video == video && other.problem == problem &&
            other.videos == videos && other.videoFloor == videoFloor

    override fun hashCode(): Int =
        listOf(
            step,
            floor,
            waiting,
            importStartedMs,
            photo,
            photoTold,
            video,
            problem,
            videos,
            videoFloor,
        ).hashCode()

    override fun toString(): String =
        "GlassesMoment(step=$step, floor=$floor, waiting=$waiting, importStartedMs=$importStartedMs, photo=$photo, " +
            "photoTold=$photoTold, video=$video, problem=$problem, videos=$videos, videoFloor=$videoFloor)"

    companion object {
        /** The problem key set when a video import found no video. */
        const val NO_VIDEO_LINE = "meet_glasses_no_video"

        /** The recording line's key. */
        const val RECORDING_LINE_KEY = "meet_glasses_recording"

        /** The keys of the reasons to record. */
        val RECORD_REASON_KEYS =
            listOf(
                "meet_record_reason_meetings",
                "meet_record_reason_promises",
                "meet_record_reason_ask",
            )

        const val FILM_HINT_KEY = "meet_glasses_film_hint"

        /** The no-video line in the given language: French, else English. */
        fun noVideoLine(language: String? = null): String =
            if (MeetLanguage.of(language) == "fr") {
                "Pas encore de nouvelle vidéo sur vos lunettes."
            } else {
                "No new video on your glasses yet."
            }

        /**
         * Null when the glasses film video; otherwise the hint key.
         */
        fun filmHintKey(filmsVideo: Boolean): String? = if (filmsVideo) null else FILM_HINT_KEY
    }
}
