/*
 * A modifier that, only while switched on and motion is not reduced, runs an endless alpha
 * transition on the element it decorates.
 */
package glass.relay.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha

/** While [on], fades between full and 0.35 alpha on a 2.4 s cycle; still under reduced motion. */
internal fun Modifier.breathing(on: Boolean): Modifier = composed {
    if (!on || reduceMotion()) return@composed this
    // One tween of 1,200 ms, played forward and then in reverse, makes each full fade out and back
    // 2,400 ms.
    val alpha = rememberInfiniteTransition(label = "breathing").animateFloat(1f, 0.35f, infiniteRepeatable(
        animation = tween(1_200), repeatMode = RepeatMode.Reverse), label = "alpha").value
    alpha(alpha)
}
