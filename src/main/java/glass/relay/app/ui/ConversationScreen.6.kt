package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.conversation.ChatMarkdown
import glass.relay.bridge.conversation.Conversation
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.steer.ControlKind

// One conversation line: its photo or text, its long-press menu and its reaction chips.
@Composable
fun RelayLine(
    line: ConversationLine,
    onAction: (() -> Unit)? = null,
    onReact: ((String) -> Unit)? = null,
) {
    // One flag serves both the photo tap and the text long press. It is not keyed, so it survives
    // updates to the same line.
    var menuOpen by remember { mutableStateOf(false) }
    val photo = line.photo
    // Keyed on the photo, so a new photo resets this to null and the menu never gets a file loaded
    // for an earlier one. It stays null until ChatPhoto reports a file.
    var photoFile by remember(photo) { mutableStateOf<ChatPictureFile?>(null) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping the photo opens the line's menu; the loaded file is kept for it.
                if (photo != null) {
                    ChatPhoto(
                        photo = photo,
                        onTap = { menuOpen = true },
                        onSeen = { file -> photoFile = file },
                    )
                }
                // The text shows unless the line is a photo without any text.
                if (photo == null || line.text.isNotEmpty()) {
                    // A plain tap does nothing here. Only a long press opens the menu, unlike the
                    // photo, where a tap opens it.
                    Box(
                        modifier =
                            Modifier.fillMaxWidth().tapCombinedClickable(
                                screen = "chat.relay_line",
                                control = ControlKind.SET,
                                value = line.id,
                                onTap = {},
                                onLongTap = { menuOpen = true },
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The shown text is rendered as streaming until the line is settled. The
                        // menu copies from line.text instead.
                        ChatMarkdownText(
                            text = line.shown,
                            streaming = !line.settled,
                        )
                    }
                }
            }
        }

        // The menu sits under the line's content.
        LineMenu(
            line = line,
            open = menuOpen,
            onDismiss = { menuOpen = false },
            text = ChatMarkdown.plainText(line.text),
            onReact = onReact.takeIf { Conversation.canReact(line) },
            onAction = onAction,
            file = photoFile,
        )

        // Reactions by Relay and by the user, shown as chips beneath the line.
        val reactions =
            listOfNotNull(
                line.reactions.relay?.let { it to true },
                line.reactions.you?.let { it to false },
            )
        // With no reaction from either side, no row is drawn. The list holds at most two chips,
        // Relay's first.
        if (reactions.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
            ) {
                // The pair's second value is true for Relay's reaction and false for the user's.
                reactions.forEach { (emoji, byRelay) ->
                    val who =
                        if (byRelay) {
                            stringResource(R.string.conversation_relay_reacted, emoji)
                        } else {
                            stringResource(R.string.conversation_you_reacted, emoji)
                        }
                    // The description says who reacted, since the emoji alone does not.
                    Box(
                        modifier =
                            Modifier.clip(CircleShape)
                                .background(Palette.surface)
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                                .semantics { contentDescription = who },
                        contentAlignment = Alignment.Center,
                    ) { Text(text = emoji, style = RelayType.meta) }
                }
            }
        }
    }
}
