/*
 * Pairs a local picture file with its display name and MIME type.
 */
package glass.relay.app.ui

import java.io.File

data class ChatPictureFile(
    val file: File,
    val name: String,
    val mime: String,
)
