package glass.relay.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import glass.relay.bridge.conversation.middleCut

/**
 * One line of [text] in [style] and [color], cut in the middle to the width it is given, so a
 * long file name keeps its start and its ending. The fit test measures what is drawn.
 */
@Composable
internal fun MiddleCutText(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val maxPx = constraints.maxWidth
        val shown = remember(text, maxPx, style) {
            if (maxPx == Constraints.Infinity) text else
                middleCut(text) { measurer.measure(it, style).size.width <= maxPx }
        }
        Text(shown, style = style, color = color, maxLines = 1, softWrap = false)
    }
}
