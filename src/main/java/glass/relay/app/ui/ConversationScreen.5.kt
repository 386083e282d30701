package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.steer.ControlKind

// One of your own lines, right-aligned; a long press opens the line menu.
@Composable
internal fun YourLine(
    line: ConversationLine,
    isSending: Boolean,
    isFailed: Boolean,
    content: @Composable () -> Unit = {},
) {
    // Menu visibility lives only in this composition and starts closed whenever the line is
    // composed anew.
    var menu by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Content is drawn above the bubble even when the text is empty.
        content()
        // With empty text there is no bubble, so the long press and its line menu are unavailable;
        // only the content and the status remain.
        if (line.text.isNotEmpty()) {
            Box(
                Modifier
                    .padding(start = 32.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.surface)
                    .tapCombinedClickable("chat.your_line", ControlKind.SET, line.id, longClick = { menu = true }, onClick = {})
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(line.text, color = Palette.ink, style = RelayType.body)
                // The menu sits inside the bubble's Box, and dismissing it clears the flag so the
                // next long press can open it again.
                LineMenu(line, menu, { menu = false }, line.text)
            }
        }
        // Status below a failed or pending line.
        when {
            // Failed is checked before sending, so a line flagged both ways shows only the
            // not-sent status.
            isFailed -> Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(14.dp), tint = Palette.live)
                Text(stringResource(R.string.conversation_not_sent), color = Palette.live, style = RelayType.meta)
            }
            isSending -> Text(
                stringResource(R.string.conversation_sending), Modifier.padding(top = 4.dp),
                color = Palette.inkDim, style = RelayType.meta,
            )
        }
    }
}
