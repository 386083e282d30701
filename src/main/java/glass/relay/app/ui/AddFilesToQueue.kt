package glass.relay.app.ui

import android.net.Uri
import glass.relay.app.attach.AttachmentQueue

/**
 * Offer every picked file to the send queue, stopping as soon as the queue
 * accepts no more.
 *
 * - REF: `AttachmentQueue.mayPick`, `AttachmentQueue.addFile`
 */
suspend fun addFilesToQueue(uris: List<Uri>, queue: AttachmentQueue) {
    for (uri in uris) {
        // Checked before each add, so once the queue is full the remaining picks are dropped.
        if (!queue.mayPick()) break
        queue.addFile(uri)
    }
}
