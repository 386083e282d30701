package glass.relay.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Settle the offset back to zero with a tween. */
private suspend fun animateOffsetToZero(offset: Animatable<Float, AnimationVector1D>) {
    // Suspends until finished; another snapTo or animateTo on offset cancels it.
    offset.animateTo(0f, tween(200))
}
