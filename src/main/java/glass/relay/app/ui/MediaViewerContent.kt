package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.app.attach.AttachmentQueue
import java.io.File

/** Content of the full-screen media viewer; hosts the viewer body. */
@Composable
internal fun MediaViewerContent(
    open: MediaViewerOpen,
    files: Map<String, File>,
    attachments: AttachmentQueue,
    onOpenRelay: () -> Unit,
    onDeleted: () -> Unit,
    onClose: () -> Unit,
) {
    // Every argument goes to ViewerBody unchanged and in the same order; nothing is adapted here.
    ViewerBody(open, files, attachments, onOpenRelay, onDeleted, onClose)
}
