/*
 * Animates a Float Animatable from its current value up to 1 over 200 ms, easing out, and suspends
 * until done.
 */
package glass.relay.app.steer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateAppear(appear: Animatable<Float, AnimationVector1D>) {
    appear.animateTo(1f, tween(200, easing = LinearOutSlowInEasing))
}
