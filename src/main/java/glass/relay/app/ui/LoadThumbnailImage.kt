package glass.relay.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import glass.relay.app.attach.AttachmentQueue

/**
 * A queued item's thumbnail as an `ImageBitmap`, or null when the queue has
 * no thumbnail for that id.
 *
 * - REF: `glass.relay.app.attach.AttachmentQueue.thumbnail`
 */
suspend fun loadThumbnailImage(queue: AttachmentQueue, id: String): ImageBitmap? =
    queue.thumbnail(id)?.asImageBitmap()
