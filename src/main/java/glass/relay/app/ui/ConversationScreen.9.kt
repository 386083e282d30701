package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.getWork
import glass.relay.bridge.conversation.middleCut

/**
 * Single-line text middle-cut to the Composable's actual on-screen width. The fit test measures
 * the same string with the same style that is rendered, so what is kept fits.
 */
@Composable
private fun MiddleCutText(text: String, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    val style = RelayType.meta
    BoxWithConstraints(modifier) {
        val maxPx = constraints.maxWidth
        // Keyed on the width too, so a resize re-cuts the text.
        val shown = remember(text, maxPx) {
            // Unbounded width (for example inside a horizontal scroller) has no edge to fit, so
            // the full text is shown and no measuring is done.
            if (maxPx == Constraints.Infinity) text else
                middleCut(text) { measurer.measure(it, style).size.width <= maxPx }
        }
        // The fit test measures one unwrapped line, so wrapping is turned off here to make the
        // rendered width match it.
        Text(shown, style = style, color = Palette.inkDim, maxLines = 1, softWrap = false)
    }
}

/** A job row: the step phrase in words, then the job's shown target (if any) in monospace,
 *  ellipsized to one line. Nothing is shown when the line carries no work step. */
@Composable
internal fun JobRow(line: ConversationLine) {
    // Returning before the Row means no empty row takes space.
    val job = getWork(line) ?: return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stepWords(job.phrase), style = RelayType.meta, color = Palette.inkMid)
        job.shownTarget?.let { target ->
            Text(
                target,
                style = RelayType.meta.copy(fontFamily = FontFamily.Monospace),
                color = Palette.inkDim, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
