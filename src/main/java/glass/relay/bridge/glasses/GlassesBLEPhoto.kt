package glass.relay.bridge.glasses

import glass.relay.bridge.day.DayPhoto
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.PhotoFit
import java.time.Instant
import java.time.ZoneId

/**
 * Follows a photo taken by the glasses camera, as the BLE channel reports it,
 * and decides when to ask for the picture: once the camera is idle again, or
 * [ASK_AFTER_MS] after the shutter. A refused ask is retried after
 * [RETRY_AFTER_MS]; a picture that has not come [ARRIVE_WITHIN_MS] after the
 * first ask is counted as missed.
 */
class GlassesBLEPhoto {

    enum class Phase { Waiting, Shutter, Arriving, Refused, Arrived, Missed }

    /** The camera state the glasses report. */
    enum class Camera {
        TakingPhoto, Idle, Other, ShutterTripped, RecordingVideo;

        companion object {
            /** Maps the glasses' work-state code to a camera state. */
            fun ofWorkState(state: Int): Camera = when (state) {
                // Codes other than 3, 9 and 11 map to Other; ofWorkState never returns
                // ShutterTripped.
                GlassesBLEPhoto.WORK_IDLE -> Idle
                GlassesBLEPhoto.WORK_TAKING_PHOTO -> TakingPhoto
                GlassesBLEPhoto.WORK_RECORDING_VIDEO -> RecordingVideo
                else -> Other
            }
        }
    }

    /** What to do next. */
    enum class Act { None, AskPicture }

    enum class VoiceShutter { AiShot, Album }

    /**
     * A voice request for a photo: opens a shot and asks for its picture right
     * away, but only for a photo step and while no shot is in progress.
     */
    fun voiceAsked(atMs: Long, step: GlassesMoment.Step): Act {
        // A voice request skips OWN_SHOT_QUIET_MS and the Shutter phase, and goes straight to an
        // ask.
        if (!wanted(step) || (phase != Phase.Waiting && phase != Phase.Missed)) return Act.None
        shutterAtMs = atMs
        // Cleared so ARRIVE_WITHIN_MS counts from this ask and not from an earlier shot.
        askedAtMs = null
        refusedAtMs = null
        return ask(atMs)
    }

    /** When the shutter moved, or null before any shot. */
    var shutterAtMs: Long? = null
        private set

    /** When the picture of the current shot was first asked for, or null. */
    var askedAtMs: Long? = null
        private set

    /**
     * The latest shot, ask, refusal, arrival or miss. A `TakingPhoto` within
     * [OWN_SHOT_QUIET_MS] of it does not open a new shot.
     */
    var lastShotMs: Long? = null
        private set

    /** When the last ask was refused, or null. */
    private var refusedAtMs: Long? = null

    /** Where the current shot stands. */
    var phase: Phase = Phase.Waiting
        private set

    /** The id of the current shot, derived from [shutterAtMs]; null before any shot. */
    val id: String? get() = shutterAtMs?.let { "ble:$it" }

    /**
     * Reacts to a camera state reported by the glasses. Only photo steps count.
     * A photo being taken or a tripped shutter opens a shot while none is in
     * progress; the camera going idle after the shutter or a refusal asks for
     * the picture.
     */
    fun camera(camera: Camera, atMs: Long, step: GlassesMoment.Step): Act {
        if (!wanted(step)) return Act.None
        when {
            // A photo being taken this soon after the last shot is not a new one.
            camera == Camera.TakingPhoto && (phase == Phase.Waiting || phase == Phase.Missed) ->
                lastShotMs?.let { if (atMs - it < OWN_SHOT_QUIET_MS) return Act.None }.also { shot(atMs) }
            // A tripped shutter has no quiet window.
            camera == Camera.ShutterTripped && (phase == Phase.Waiting || phase == Phase.Missed) ->
                shot(atMs)
            // Idle after a refusal asks at once, without waiting RETRY_AFTER_MS. Idle while
            // Arriving changes nothing.
            camera == Camera.Idle && (phase == Phase.Shutter || phase == Phase.Refused) -> return ask(atMs)
        }
        return Act.None
    }

    /**
     * Reacts to a camera state during a photo step. A new shot after an
     * arrived picture starts over from [Phase.Waiting].
     */
    fun camera(camera: Camera, atMs: Long): Act {
        // Without this reset an Arrived shot would block every later one, because only Waiting or
        // Missed can open a shot.
        if ((camera == Camera.TakingPhoto || camera == Camera.ShutterTripped) && phase == Phase.Arrived) {
            phase = Phase.Waiting
        }
        return this.camera(camera, atMs, GlassesMoment.Step.PHOTO)
    }

    /**
     * Advances the timers: asks after [ASK_AFTER_MS] past the shutter, gives the
     * shot up as missed [ARRIVE_WITHIN_MS] after the first ask, and retries a
     * refused ask after [RETRY_AFTER_MS].
     */
    fun tick(nowMs: Long): Act {
        return when (phase) {
            Phase.Shutter ->
                shutterAtMs?.takeIf { nowMs - it >= ASK_AFTER_MS }?.let { ask(nowMs) } ?: Act.None
            Phase.Arriving, Phase.Refused ->
                if (askedAtMs != null && nowMs - askedAtMs!! >= ARRIVE_WITHIN_MS) {
                    phase = Phase.Missed
                    // Set so that a TakingPhoto within OWN_SHOT_QUIET_MS of the miss does not open
                    // a new shot.
                    lastShotMs = nowMs
                    Act.None
                } else if (phase == Phase.Refused && refusedAtMs?.let { nowMs - it >= RETRY_AFTER_MS } == true)
                    ask(nowMs)
                else Act.None
            Phase.Waiting, Phase.Arrived, Phase.Missed -> Act.None
        }
    }

    /** Whether a picture is on its way: shutter moved, asked, or refused. */
    val isArriving: Boolean get() = phase == Phase.Shutter || phase == Phase.Arriving || phase == Phase.Refused

    /**
     * A picture arrived. Closes the shot when it was asked for and is still
     * arriving, refused or missed; returns whether it did.
     */
    fun arrived(atMs: Long): Boolean {
        // A picture that comes before any ask does not close the shot. A late one after a miss
        // still does.
        if (askedAtMs == null) return false
        if (phase != Phase.Arriving && phase != Phase.Refused && phase != Phase.Missed) return false
        phase = Phase.Arrived
        lastShotMs = atMs
        return true
    }

    /** The ask was refused; [tick] retries it after [RETRY_AFTER_MS]. */
    fun refused(atMs: Long) {
        // Only an outstanding ask can be refused. A second refusal while Refused keeps the first
        // refusal time.
        if (phase != Phase.Arriving) return
        phase = Phase.Refused
        refusedAtMs = atMs
        lastShotMs = atMs
    }

    /** The words for the current phase, or null when there is nothing to say. */
    fun line(language: String? = null): String? = Companion.line(phase, language)

    private fun shot(atMs: Long) {
        phase = Phase.Shutter
        shutterAtMs = atMs
        askedAtMs = null
        refusedAtMs = null
    }

    private fun ask(atMs: Long): Act {
        // The first ask of a shot keeps its time; later asks are retries.
        phase = Phase.Arriving
        if (askedAtMs == null) askedAtMs = atMs
        lastShotMs = atMs
        refusedAtMs = null
        return Act.AskPicture
    }


    companion object {
        /** How long after a refusal the ask is retried. */
        const val RETRY_AFTER_MS = 1_500L

        /** The file name suffix of a preview written from a BLE shot. */
        const val PREVIEW_SUFFIX = "-ble.jpg"

        /** How long after the first ask a picture may take before the shot is missed. */
        const val ARRIVE_WITHIN_MS = 8_000L

        /** How long after the shutter the picture is asked for if the camera has not gone idle. */
        const val ASK_AFTER_MS = 4_000L

        /** How long after the last shot a photo being taken is not taken as a new shot. */
        const val OWN_SHOT_QUIET_MS = 3_000L

        /** The glasses' work-state codes. */
        const val WORK_IDLE = 3
        const val WORK_TAKING_PHOTO = 9
        const val WORK_RECORDING_VIDEO = 11

        val USUAL_PIXELS = PhotoFit.Size(640.0, 400.0)

        /** The words for [phase], or null when there is nothing to say. */
        fun line(phase: Phase, language: String? = null): String? = when (phase) {
            Phase.Shutter, Phase.Arriving, Phase.Refused -> GlassesCameraWords.onItsWay(language)
            Phase.Missed -> GlassesCameraWords.didNotCome(language)
            Phase.Waiting, Phase.Arrived -> null
        }

        /** Whether [step] is one that takes photos. */
        fun wanted(step: GlassesMoment.Step): Boolean =
            step == GlassesMoment.Step.PHOTO || step == GlassesMoment.Step.IMPORT_PHOTO

        fun voiceShutter(chapterTakes: Boolean): VoiceShutter =
            if (chapterTakes) VoiceShutter.AiShot else VoiceShutter.Album

        /** Whether the glasses chapter is current and [step] takes photos. */
        fun chapterTakes(current: MeetChapter?, step: GlassesMoment.Step): Boolean =
            current == MeetChapter.GLASSES && wanted(step)

        /** The preview file name for a shot at [tapAtMs], down to the millisecond. */
        fun albumName(tapAtMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
            val t = Instant.ofEpochMilli(tapAtMs).atZone(zone)
            // The literal suffix equals PREVIEW_SUFFIX, so isPreview recognizes these names.
            // floorMod keeps the millisecond part in 0..999 even for negative times.
            return "%04d%02d%02d%02d%02d%02d%03d-ble.jpg".format(
                t.year, t.monthValue, t.dayOfMonth,
                t.hour, t.minute, t.second, Math.floorMod(tapAtMs, 1000L),
            )
        }

        /** Whether [name] is a preview written from a BLE shot. */
        fun isPreview(name: String): Boolean = name.endsWith(PREVIEW_SUFFIX)

        /**
         * The previews taken before [importStartedMs], which a whole import that
         * brought at least one photo replaces. Empty otherwise.
         */
        fun replaced(
            names: List<String>,
            importStartedMs: Long,
            photosCopiedWhole: Boolean,
            photosBrought: Int,
            zone: ZoneId = ZoneId.systemDefault(),
        ): List<String> {
            // Nothing is replaced unless the import copied whole and brought at least one photo.
            if (!photosCopiedWhole || photosBrought <= 0) return emptyList()
            // A preview whose time cannot be read is kept, and one taken exactly at
            // importStartedMs is kept too.
            return names.filter { name ->
                isPreview(name) &&
                    DayPhoto.takenAt(name, zone)?.let { it < importStartedMs } == true
            }
        }

        /** The acoustic shutter listens only when the button does not take its own photo. */
        fun acousticShutterListens(buttonTakesItsOwnPhoto: Boolean): Boolean = !buttonTakesItsOwnPhoto
    }
}
