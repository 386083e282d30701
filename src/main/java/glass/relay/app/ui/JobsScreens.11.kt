package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import glass.relay.bridge.jobs.JobTranscript

/**
 * One row of the transcript, by role. A "user" line sits on the right in a rounded
 * bubble on the surface tone; any other line is rendered as markdown, marked as
 * streaming until it has settled.
 */
@Composable
private fun SaidRow(line: JobTranscript.Said) {
    // The match is exact, so any other role, including a differently cased one, takes the markdown
    // branch.
    if (line.role == "user") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // A user line keeps some distance from the far edge.
                .padding(start = 32.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Both branches wrap their text so it can be selected and copied.
            SelectionContainer {
                // Order matters: clip comes before background so the fill follows the 22dp
                // corners, and padding comes last so the text sits inside the filled area.
                Text(
                    line.text,
                    modifier = Modifier
                        .clip(RoundedCornerShape(22.dp))
                        .background(Palette.surface)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Palette.ink,
                    style = RelayType.body,
                )
            }
        }
    } else {
        SelectionContainer {
            ChatMarkdownText(
                markdown = line.text,
                streaming = !line.settled,
            )
        }
    }
}
