package glass.relay.app.ui

import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.Reaction

@Composable
private fun LineMenu(
    line: ConversationLine,
    expanded: Boolean,
    onDismiss: () -> Unit,
    hint: String,
    onReact: ((String) -> Unit)? = null,
    onOpenThread: (() -> Unit)? = null,
    flash: ChatPictureFile? = null,
) {
    val clipboard = LocalClipboardManager.current
    var pickingEmoji by remember { mutableStateOf(false) }

    // Picture actions are only needed when the line carries a photo.
    val pictureActions = if (line.photo != null) rememberChatPictureActions() else null

    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        containerColor = Palette.raised,
    ) {
        lineMenuContent(
            line = line,
            onReact = onReact,
            onDismiss = onDismiss,
            hint = hint,
            onPickEmoji = { pickingEmoji = true },
            actions = pictureActions,
            clipboard = clipboard,
            onOpenThread = onOpenThread,
            pictureDialog = flash,
        )
    }

    // Sits outside the DropdownMenu, so the picker stays open after the menu is dismissed. Without
    // onReact it never shows, even when flagged.
    if (pickingEmoji && onReact != null) {
        // Remembered so the picker gets the same callbacks across recompositions.
        val dismissPicker = remember { { pickingEmoji = false } }
        // Keyed on line and onReact, so a different line or callback rebuilds the handler instead
        // of reacting with stale data.
        val pickEmoji = remember(line, onReact) {
            { emoji: String ->
                pickingEmoji = false
                // Passes this user's existing reaction on the line along with the chosen emoji.
                onReact(Reaction.pick(emoji, line.reactions.you))
            }
        }
        EmojiPicker(dismissPicker, pickEmoji)
    }
}
