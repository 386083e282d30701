package glass.relay.bridge.glasses

import glass.relay.bridge.attach.AttachmentBudget
import glass.relay.bridge.attach.AttachmentKind
import glass.relay.bridge.meet.MeetCalendarUpload
import glass.relay.bridge.meet.MeetEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Uploads the latest glasses photo so the payload travels as the [glass.relay.bridge.meet.MeetEvent.PhotoLanded] reference.
 *
 * The upload is awaited only for a bounded time; when it ends past the window the event travels without a reference.
 */
object GlassesPhotoUpload {

    /** longest edge of the drawn frame */
    const val SIDE = 1024

    const val QUALITY = 80

    const val MEDIA = "glasses"

    const val NAME = "glasses.jpg"

    /** how long [reference] waits for the upload by default */
    const val WITHIN_MS = 5_000L

    fun carries(event: MeetEvent): Boolean = event is MeetEvent.PhotoLanded

    /** dimensions of what will actually be drawn (capped at [SIDE]), not the frame's; null when either side is empty */
    fun drawn(width: Int, height: Int): Pair<Int, Int>? {
        if (width <= 0 || height <= 0) return null
        val scaled = AttachmentBudget.scale(width, height, SIDE)
        // A very thin frame can still scale a side down to zero, which also yields null.
        return if (scaled.first > 0 && scaled.second > 0) scaled else null
    }

    fun shape(data: ByteArray): MeetCalendarUpload.Shape? {
        if (data.isEmpty()) return null
        val mime = MeetCalendarUpload.imageMime(data) ?: return null
        return MeetCalendarUpload.Shape(AttachmentKind.Photo, mime, MEDIA)
    }

    /** a photo event carries the trimmed file reference, or none when it is blank; other events pass unchanged */
    fun told(event: MeetEvent, file: String?): MeetEvent {
        if (event !is MeetEvent.PhotoLanded) return event
        // A whitespace-only reference is dropped just like null.
        val clean = file?.trim()?.takeIf { it.isNotEmpty() }
        return MeetEvent.PhotoLanded(event.at, clean)
    }

    /** the URL when the upload lands inside [withinMs], otherwise null; [upload] runs on the caller's scope and is not cancelled when the wait runs out */
    suspend fun reference(
        withinMs: Long = WITHIN_MS,
        scope: CoroutineScope,
        upload: suspend () -> Result<String>,
    ): String? {
        // A thrown exception and a failed Result both end as null, so only a URL or nothing comes
        // back. It runs under async, so the upload keeps going after the wait gives up.
        val pending = scope.async { runCatching { upload() }.getOrNull()?.getOrNull() }
        // A negative window counts as zero, which gives null without waiting.
        return withTimeoutOrNull(withinMs.coerceAtLeast(0)) { pending.await() }
    }
}
