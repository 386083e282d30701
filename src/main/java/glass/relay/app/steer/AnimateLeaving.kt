/*
 * Suspends 200 ms, then animates a Float Animatable to 1 over 450 ms with decelerating easing.
 */
package glass.relay.app.steer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateLeaving(leaving: Animatable<Float, AnimationVector1D>) {
    // Short pause before the leave animation starts.
    delay(200L)
    // Runs in the caller's coroutine, so cancelling that coroutine stops the animation midway.
    leaving.animateTo(1f, tween(450, easing = LinearOutSlowInEasing))
}
