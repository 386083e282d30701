package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import glass.relay.app.attach.AttachmentQueue

/**
 * Route picked media by what it is: videos to the file path, everything else
 * to the photo path, stopping as soon as the queue accepts no more.
 *
 * - Unknown types are treated as photos.
 * - REF: `AttachmentQueue.addPhoto` photo path, `AttachmentQueue.addFile` video path
 */
suspend fun addPhotosToQueue(
    uris: List<Uri>,
    queue: AttachmentQueue,
    context: Context,
) {
    for (uri in uris) {
        // Stop once the queue is full.
        if (!queue.mayPick()) break
        // getType may return null; the empty fallback fails the video check, so such media takes
        // the photo path.
        val mime = context.contentResolver.getType(uri) ?: ""
        if (mime.startsWith("video/")) {
            queue.addFile(uri)
        } else {
            queue.addPhoto(uri)
        }
    }
}
