package glass.relay.app.meet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateFormat
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.day.CalendarWeek
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DayPhoto
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.glasses.GlassesBLEPhoto
import glass.relay.bridge.glasses.GlassesCameraRequest
import glass.relay.bridge.glasses.GlassesHoldVideo
import glass.relay.bridge.glasses.GlassesPhotoUpload
import glass.relay.bridge.glasses.GlassesRefusal
import glass.relay.bridge.meet.DayGlimpse
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetAlbumEntry
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetVideoStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.Locale

class FirstConversationModel(
    internal val app: RelayApplication,
    internal val main: CoroutineScope
) {

    /** Ticks the BLE photo while a picture is on its way. */
    @Volatile
    private var blePhotoClock: Job? = null
    private val _conversation = MutableStateFlow(FirstConversation())
    private val _board = MutableStateFlow(MeetBoard())
    private val _glasses = MutableStateFlow(GlassesMoment())
    private val _landed = MutableStateFlow<Bitmap?>(null)
    /**
     * Built once at construction: it lists the album and casts the day state, so the day must
     * already be a DaySession.State here or construction throws.
     */
    private val glimpse: StateFlow<DayGlimpse> = MutableStateFlow(glimpse("", album()))
    private val photoLock = Any()
    private var blePhoto = GlassesBLEPhoto()
    /**
     * Mirrors blePhoto.phase; every change to blePhoto republishes it under photoLock.
     */
    private val _photoPhase = MutableStateFlow(blePhoto.phase)
    private val _hold = MutableStateFlow(GlassesHoldVideo())
    internal val _photoToldAtMs = MutableStateFlow<Long?>(null)
    private val _cameraFailed = MutableStateFlow(false)

    /** Whether the glasses card films; outside the glasses chapter it always does. */
    fun glassesCardFilms(filming: Boolean, nowMs: Long): Boolean {
        val conversation = _conversation.value
        // Outside the glasses chapter the filming argument is ignored.
        if (conversation.current != MeetChapter.GLASSES) return true
        return MeetVideoStep.glassesCardFilms(
            conversation.alone == null &&
                conversation.chapters(facts()).contains(MeetChapter.VIDEO),
            _board.value.dones[MeetChapter.GLASSES] != null,
            _glasses.value.step,
            filming,
            _photoToldAtMs.value,
            nowMs
        )
    }

    /** The chapter that films: Video while it is the current chapter, Glasses otherwise. */
    private fun filmChapter(): MeetChapter =
        if (_conversation.value.current == MeetChapter.VIDEO) MeetChapter.VIDEO else MeetChapter.GLASSES

    /**
     * The glasses's answer to a camera ask. When the video chapter's ask to start filming fails
     * in a way that ends the wait, its Continue stands.
     */
    internal fun cameraAnswered(action: GlassesCameraRequest.Action, failure: GlassesRefusal?) {
        if (onScreen() != MeetChapter.VIDEO) return
        if (action != GlassesCameraRequest.Action.VideoStart || failure == null) return
        // Latches: once set, later failures return here without logging or refreshing the foot.
        if (_cameraFailed.value) return
        if (!MeetVideoStep.cameraFailureEndsTheWait(failure.kind)) return
        _cameraFailed.value = true
        Diag.state("RelayMeet", "video's ask to film failed (${failure.kind}); its Continue stands now")
        refreshFoot()
    }

    /** The current chapter while the conversation is open, else null. */
    private fun onScreen(): MeetChapter? {
        val current = _conversation.value.current
        if (!_conversation.value.isOpen() || current == null) return null
        return current
    }

    /**
     * The glasses's camera state: it updates the video hold on the glasses and video chapters,
     * and the BLE photo on the glasses chapter.
     */
    fun glassesCamera(camera: GlassesBLEPhoto.Camera) {
        if (onScreen() == MeetChapter.GLASSES || onScreen() == MeetChapter.VIDEO) {
            // The work is done on a copy so the published hold is never changed in place; an equal
            // copy is dropped and the old instance kept.
            _hold.value = _hold.value.copy().also { it.workState(camera == GlassesBLEPhoto.Camera.RecordingVideo, now()) }
                .takeIf { it != _hold.value } ?: _hold.value
        }

        if (onScreen() != MeetChapter.GLASSES) return
        val nowMs = now()
        val act = synchronized(photoLock) {
            // The act is computed and the phase published under one lock, so no tick or arrival
            // falls between them.
            val act = blePhoto.camera(camera, nowMs, _glasses.value.step)
            _photoPhase.value = blePhoto.phase
            if (camera == GlassesBLEPhoto.Camera.TakingPhoto || camera == GlassesBLEPhoto.Camera.ShutterTripped) {
                Diag.i(
                    "RelayMeet",
                    if (blePhoto.phase == GlassesBLEPhoto.Phase.Shutter && blePhoto.shutterAtMs == nowMs)
                        "RelayPhoto: the glasses took a photo, bringing it over Bluetooth"
                    else
                        "RelayPhoto: Taking photo ignored (${blePhoto.phase}, our own shot or not wanted)"
                )
            }
            act
        }
        actOnPhoto(act)
        watchBLEPhoto()
    }

    /**
     * The voice asked for a picture. It is taken over BLE only where the chapter takes an AI
     * shot. Returns whether it took the call.
     */
    fun voicePhoto(): Boolean {
        // Where no AI shot is taken, the photo state is left untouched and false is returned.
        if (GlassesBLEPhoto.voiceShutter(GlassesBLEPhoto.chapterTakes(onScreen(), _glasses.value.step)) != GlassesBLEPhoto.VoiceShutter.AiShot) return false
        val act = synchronized(photoLock) {
            val act = blePhoto.voiceAsked(now(), _glasses.value.step)
            _photoPhase.value = blePhoto.phase
            act
        }
        Diag.i(
            "RelayMeet",
            if (act == GlassesBLEPhoto.Act.AskPicture)
                "RelayPhoto: the voice asked for the photo, the AI shot alone"
            else
                "RelayPhoto: the voice asked for the photo while one is on its way (${_photoPhase.value})"
        )
        actOnPhoto(act)
        watchBLEPhoto()
        return true
    }

    /** Ticks the BLE photo every 250 ms while a picture is arriving. */
    private fun watchBLEPhoto() {
        // synchronized too, so the clock is always launched under the lock.
        synchronized(photoLock) {
            // The check and the launch share the lock, so at most one clock runs at a time.
            if (!blePhoto.isArriving() || blePhotoClock?.isActive == true) return
            blePhotoClock = main.launch {
                var arriving = true
                while (arriving) {
                    // The first tick comes 250 ms after start; the tick that ends arriving is
                    // still acted on before the loop stops.
                    delay(250)
                    val act = synchronized(photoLock) {
                        val act = blePhoto.tick(now())
                        _photoPhase.value = blePhoto.phase
                        arriving = blePhoto.isArriving()
                        act
                    }
                    actOnPhoto(act)
                }
            }
        }
    }

    private fun actOnPhoto(act: GlassesBLEPhoto.Act) {
        // The Bluetooth transfer runs in a new coroutine, never under photoLock.
        if (act == GlassesBLEPhoto.Act.AskPicture) main.launch { bringPicture() }
    }

    /** Brings the picture over Bluetooth, decodes it and lands it on the glasses moment. */
    private suspend fun bringPicture() {
        val startedAt = now()
        val photo = withContext(Dispatchers.IO) {
            app.glasses.camera.takePhoto()
        }.getOrElse {
            val ms = now() - startedAt
            // A GlassesRefusal gives its reason; any other failure gives its message.
            val reason = (it as? GlassesRefusal)?.reason ?: it.message
            Diag.i("RelayMeet", "RelayPhoto: BLE picture failed after $ms ms: $reason")
            photoRefused()
            return
        }

        // decoding happens off the main thread.
        val image = withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(photo.data, 0, photo.data.size) }
        // decodeByteArray yields null for bytes it cannot read; that is handled like a refused
        // picture.
        if (image == null) {
            Diag.i("RelayMeet", "RelayPhoto: BLE picture of ${photo.data.size} bytes would not decode")
            photoRefused()
            return
        }
        Diag.i(
            "RelayMeet",
            "RelayPhoto: BLE picture ${photo.data.size} bytes in ${now() - startedAt} ms, ${image.width}x${image.height}"
        )

        val taken = synchronized(photoLock) {
            val arrived = blePhoto.arrived(now())
            _photoPhase.value = blePhoto.phase
            val id = blePhoto.id
            val shutterAtMs = blePhoto.shutterAtMs
            // The picture is dropped unless blePhoto accepts the arrival and still holds both an
            // id and a shutter time.
            if (arrived && id != null && shutterAtMs != null) Pair(id, shutterAtMs) else null
        }
        if (taken == null) return

        val moment = _glasses.value.copy()
        // A null event leaves both the moment and the landed image as they were.
        val event = moment.photoCame(taken.first, taken.second) ?: return
        val told = moment.tell(event)

        // The image goes out before the moment, so a reader reacting to the new moment finds it
        // already landed.
        _landed.value = image
        _glasses.value = moment

        if (told != null) tellPhoto(told, image)
    }

    private fun photoRefused() {
        synchronized(photoLock) {
            blePhoto.refused(now())
            _photoPhase.value = blePhoto.phase
        }
    }

    private fun tellPhoto(event: MeetEvent, image: Bitmap) {
        main.launch {
            val jpeg = withContext(Dispatchers.IO) { glassesJPEG(image) }
            // The event is told even when encoding gave null.
            app.conversation.tell(event, jpeg)
        }
    }

    /**
     * The picture as a JPEG, scaled to the upload bounds. Null when there are no bounds for it or
     * it will not encode.
     */
    internal fun glassesJPEG(image: Bitmap): ByteArray? {
        val bounds = GlassesPhotoUpload.drawn(image.width, image.height) ?: return null
        // Scales only when the bounds differ from the picture's size; otherwise the bitmap itself
        // is compressed.
        val sized = if (bounds.first != image.width || bounds.second != image.height) {
            Bitmap.createScaledBitmap(image, bounds.first, bounds.second, true)
        } else {
            image
        }
        return ByteArrayOutputStream().use { out ->
            if (!sized.compress(Bitmap.CompressFormat.JPEG, 80, out)) return null
            out.toByteArray()
        }
    }

    /** The files of the imported album. */
    internal fun album(): List<MeetAlbumEntry> {
        // listFiles gives null when the folder is missing or unreadable, which becomes an empty
        // album; folders inside are skipped.
        val files = app.imports.album.listFiles().orEmpty()
            .filter { it.isFile }
        return files.map {
            // Video is judged by extension alone, in any letter case: "Clip.MOV" counts,
            // "clip.mkv" does not.
            MeetAlbumEntry(
                "album:${it.name}",
                it.name,
                it.extension.lowercase() in setOf("mp4", "mov", "m4v"),
                it.lastModified()
            )
        }
    }

    /** Today's glimpse, built from the day, its notes and the album as of now. */
    private fun glimpse(landing: String, album: List<MeetAlbumEntry>): DayGlimpse {
        val day = app.conversation.day.value as DaySession.State
        // The zone comes from the day, then the notes, then the reminders, and is an empty string
        // when none has one.
        val zone = CalendarWeek.zone(
            day.day?.timezone ?: day.notes?.timezone ?: day.reminders?.timezone.orEmpty()
        )
        // One reading of the clock serves both the date and nowMillis, so they agree.
        val nowMillis = now()
        return DayGlimpse.of(
            CalendarWeek.date(nowMillis, zone),
            zone,
            nowMillis,
            day.day,
            day.notes,
            album.map { DayPhoto.named(it.name, it.name, it.isVideo) },
            landing,
            DayClock(Locale.getDefault(), DateFormat.is24HourFormat(app))
        )
    }
}
