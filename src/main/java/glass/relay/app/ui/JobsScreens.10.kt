package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A solid band of the ground colour followed by a band that fades from the
 * ground colour to transparent.
 */
@Composable
private fun HeaderFade() {
    val ground = Palette.ground
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(ground),
        )
        Box(
            Modifier
                .fillMaxWidth()
                .height(16.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(ground, ground.copy(alpha = 0f)),
                    ),
                ),
        )
    }
}

/**
 * Trims [by] off both the top and the bottom of the measured height and
 * shifts the content up by [by], so the reported size is smaller than what is
 * drawn.
 */
private fun Modifier.tucked(by: Dp): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        val pull = by.roundToPx()
        // A 40 px tall content with an 8 px pull reports 24 px and draws 8 px past each edge.
        // Content shorter than twice the pull reports 0.
        val height = (placeable.height - pull * 2).coerceAtLeast(0)
        layout(placeable.width, height) {
            placeable.place(0, -pull)
        }
    }

/**
 * Text that is shortened in the middle with an ellipsis, rather than at the
 * end, when it does not fit in [maxLines] at the available width.
 */
@Composable
private fun CutInMiddle(
    text: String,
    style: TextStyle,
    color: Color,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val width = constraints.maxWidth
        fun fits(candidate: String): Boolean =
            !measurer.measure(
                candidate,
                style = style,
                maxLines = maxLines,
                constraints = Constraints(maxWidth = width),
            ).hasVisualOverflow
        val shown = remember(text, style, width, maxLines) {
            // With an unbounded width the text is shown whole.
            if (width == Int.MAX_VALUE || fits(text)) return@remember text
            // Binary search for the longest number of kept characters that fits.
            var keep = text.length
            // With length 0 the result is a bare ellipsis, which is shown even if it does not fit.
            var length = 0
            while (length < keep) {
                // The +1 rounds the midpoint up, so a fitting trial always raises length; rounding
                // down would loop forever once keep is length + 1.
                val trial = (length + keep + 1) / 2
                // The head takes the odd character: a trial of 5 keeps 3 at the front and 2 at the
                // end. Trimming keeps spaces away from the ellipsis.
                val head = text.take((trial + 1) / 2).trimEnd()
                val tail = text.takeLast(trial / 2).trimStart()
                if (fits("$head\u2026$tail")) length = trial else keep = trial - 1
            }
            // Rebuilt here because the last trial in the loop may have been one that failed.
            val head = text.take((length + 1) / 2).trimEnd()
            val tail = text.takeLast(length / 2).trimStart()
            "$head\u2026$tail"
        }
        Text(
            shown,
            // The full text stays available to screen readers.
            modifier = Modifier.semantics { contentDescription = text },
            color = color,
            style = style,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
