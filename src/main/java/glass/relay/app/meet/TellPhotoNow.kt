package glass.relay.app.meet

import android.graphics.Bitmap

import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.glasses.GlassesPhotoUpload
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// tellPhotoNow: tells the meet about the glasses' photo. When the event carries a
// photo and an image is at hand, the image is drawn as a small JPEG and uploaded
// first, and the meet is told with its reference; otherwise, or when the upload
// does not give a reference, the meet is told without one.
suspend fun FirstConversationModel.tellPhotoNow(event: MeetEvent, image: Bitmap?) {
    if (!GlassesPhotoUpload.carries(event) || image == null) {
        this.event(GlassesPhotoUpload.told(event, null), MeetChapter.GLASSES)
        _photoToldAtMs.value = now()
        meetStep("photo_landed")
        return
    }
    val started = now()
    // Drawing the JPEG runs on Dispatchers.Default to keep bitmap work off the caller's
    // dispatcher.
    val jpeg = withContext(Dispatchers.Default) { glassesJPEG(image) }
    // A JPEG with no shape is treated like one that would not draw.
    val shape = jpeg?.let(GlassesPhotoUpload::shape)
    if (jpeg == null || shape == null) {
        Diag.i(
            "RelayMeet",
            "RelayMeet: the glasses' photo would not draw small; told without it",
        )
        this.event(GlassesPhotoUpload.told(event, null), MeetChapter.GLASSES)
        _photoToldAtMs.value = now()
        meetStep("photo_landed")
        return
    }
    // Null when the upload is refused (mapped to a failure) or does not go up in time.
    val reference = GlassesPhotoUpload.reference(scope = main) {
        when (
            val upload = app.conversation.attachments.uploadNow(
                data = jpeg,
                name = "glasses.jpg",
                shape = shape,
                progress = { _, _ -> },
            )
        ) {
            is AttachmentQueue.ChapterUpload.Sealed -> Result.success(upload.id)
            is AttachmentQueue.ChapterUpload.Refused -> Result.failure(IllegalStateException(upload.refusal.name))
        }
    }
    // Integer division: a 1,500-byte JPEG logs as 1 KB.
    Diag.i(
        "RelayMeet",
        "RelayMeet: the glasses' photo, " + (jpeg.size / 1024) + " KB, " +
            (reference?.let { "went to the box as $it" } ?: "did not go up in time; told without it") +
            " in " + (now() - started) + " ms",
    )
    // The meet is told even when the reference is null, so the photo is never silently dropped.
    this.event(GlassesPhotoUpload.told(event, reference), MeetChapter.GLASSES)
    _photoToldAtMs.value = now()
    meetStep("photo_landed")
}
