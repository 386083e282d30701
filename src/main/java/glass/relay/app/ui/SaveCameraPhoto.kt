package glass.relay.app.ui

import glass.relay.app.attach.AttachmentQueue
import java.io.File

/**
 * Keep what the capture took.
 *
 * - The temp file is read before it is deleted.
 * - An empty file is not a take.
 * - A cancelled shot adds nothing; the temp file is deleted either way.
 */
suspend fun saveCameraPhoto(taken: Boolean, file: File, queue: AttachmentQueue) {
    if (taken && file.length() > 0) {
        queue.addPhoto(file.readBytes(), "")
    }
    // Also runs on a cancelled or empty shot, so no temp file stays behind.
    file.delete()
}
