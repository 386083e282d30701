/*
 * Holds the save and share callbacks applied to a conversation picture.
 */
package glass.relay.app.ui

class ChatPictureActions(
    val save: (ChatPictureFile) -> Unit,
    val share: (ChatPictureFile) -> Unit,
)
