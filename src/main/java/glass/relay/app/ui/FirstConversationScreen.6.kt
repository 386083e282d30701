/*
 * Shows quoted words above either a drawn success check with a title line or a caption that
 * crossfades as its line changes. Words picks the branch from success, and SuccessCheck draws its
 * mark in proportion to the width of its canvas.
 */
package glass.relay.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import glass.relay.bridge.design.TypeScale

/**
 * The quoted words, followed either by the success check with its line
 * or by the line as a crossfading caption.
 */
@Composable
private fun Words(quote: String?, line: String?, success: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null quote shows nothing; otherwise it is wrapped in curly quotes and cut to two lines
        // with an ellipsis.
        if (quote != null) {
            Text(
                text = "“${quote}”",
                style = RelayType.body,
                color = Palette.inkMid,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                textAlign = TextAlign.Center,
            )
        }
        if (success) {
            // The check is 44 dp across.
            SuccessCheck(44)
            // A null line shows as an empty title.
            Text(text = line.orEmpty(), style = RelayType.title, color = Palette.ink,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        } else {
            val style = RelayType.body.copy(fontSize = 22.sp,
                letterSpacing = TypeScale.trackingEm(22f).em, lineHeight = 33.6.sp)
            // Reserve at least two lines' height for the caption.
            val reserved = with(androidx.compose.ui.platform.LocalDensity.current) {
                (style.lineHeight.toPx() * 2f).toDp()
            }
            // The fade is keyed on the string itself, so it runs only when the text changes,
            // taking 200 ms. The reserved minimum height keeps the block from shrinking when a
            // shorter line fades in.
            androidx.compose.animation.Crossfade(
                targetState = line.orEmpty(),
                animationSpec = androidx.compose.animation.core.tween(200),
                label = "line",
            ) { words ->
                StillCaption(words, style, Modifier.fillMaxWidth().heightIn(min = reserved))
            }
        }
    }
}

/** The success mark, drawn: a check stroked over a filled circle. */
@Composable
fun SuccessCheck(size: Int) {
    val ground = Palette.ground
    val ink = Palette.ink
    // The colours are swapped against the page: the circle is filled with ink and the check is
    // stroked in the ground colour.
    Canvas(Modifier.size(size.dp)) {
        drawCircle(color = ink)
        // Every coordinate is a fraction of the width, which is the height too because size()
        // makes the canvas square. At 44 dp, the stroke is 0.035 × 44 ≈ 1.5 dp.
        val s = this.size.width
        val check = Path().apply {
            // The path runs from the left tip down to the bottom corner, then up to the right tip.
            moveTo(s * 0.29f, s * 0.52f)
            lineTo(s * 0.44f, s * 0.67f)
            lineTo(s * 0.72f, s * 0.33f)
        }
        drawPath(check, ground, style = Stroke(s * 0.035f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
