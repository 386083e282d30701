package glass.relay.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow

/**
 * Shows a string whose characters each slide vertically inside their own slot when they change;
 * characters that did not change stay put. [roll] decides how they move (the vertical movement
 * with its fade and the size hand-off).
 *
 * [minimumScale] is how far the text may be scaled down to fit its slot (scale 1 = natural size).
 * If it still does not fit, the whole string is shown elided on one line, without rolling.
 */
@Composable
fun RollingText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    roll: Roll = Roll.State,
    minimumScale: Float = 1f,
) {
    val measurer = rememberTextMeasurer()
    // A plain array rather than Compose state, so flipping it after the first composition does not
    // trigger another recomposition.
    val drawn = remember { booleanArrayOf(false) }
    // Runs only after a composition is applied, so slots created in the first composition see
    // false and show their character at once without rolling.
    SideEffect { drawn[0] = true }
    // The per-character texts are hidden from accessibility services, and the whole string is
    // announced once as the content description.
    BoxWithConstraints(
        modifier.clearAndSetSemantics { contentDescription = text },
    ) {
        // This measures the width at the unscaled style, and it is measured again only when the
        // text or style changes.
        val natural = remember(text, style) {
            measurer.measure(text, style, softWrap = false, maxLines = 1).size.width
        }
        val fit = Fit.of(natural, constraints.maxWidth, minimumScale)
        val fitted = fit.style(style)
        // When the text does not fit even at the minimum scale, the string is drawn whole and
        // elided, and the slots are not composed.
        if (!fit.fits) {
            Text(
                text = text, color = color, style = fitted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            return@BoxWithConstraints
        }
        Row(verticalAlignment = Alignment.Top) {
            val count = text.length
            repeat(count) { i ->
                // Slots are keyed from the right, so each position keeps its slot when the length
                // changes; a slot created after the first composition rolls its character in.
                key(count - 1 - i) {
                    val real = text[i]
                    val slot = remember {
                        // A slot added later starts at NUL, which draws nothing, so its character
                        // rolls in from blank.
                        MutableTransitionState(if (drawn[0]) NUL else real)
                    }
                    // This is set on every composition, and the transition only runs when the
                    // character differs from the current one.
                    slot.targetState = real
                    val transition = rememberTransition(slot, label = "digit")
                    transition.AnimatedContent(
                        transitionSpec = {
                            (
                                slideInVertically(roll.move) { it }
                                    + fadeIn(roll.fade)
                                ) togetherWith (
                                    slideOutVertically(roll.move) { -it }
                                        + fadeOut(roll.fade)
                                    ) using
                                SizeTransform(clip = false) { _, _ -> roll.size }
                        },
                    ) { c ->
                        if (c != NUL) {
                            Text(
                                text = c.toString(), color = color, style = fitted,
                                maxLines = 1, softWrap = false, overflow = TextOverflow.Clip,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A single-line label that does not overflow its slot: natural size when it fits, scaled down no
 * further than [minimumScale], elided past that.
 */
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    color: Color,
    minimumScale: Float,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.TopStart,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier, contentAlignment = alignment) {
        val natural = remember(text, style) {
            measurer.measure(text, style, softWrap = false, maxLines = 1).size.width
        }
        val fitted = Fit.of(natural, constraints.maxWidth, minimumScale).style(style)
        Text(
            text = text, color = color, style = fitted,
            maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * This is a blank placeholder; a real NUL character in the text is also drawn as nothing.
 */
private const val NUL = '\u0000'
