package glass.relay.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

/**
 * Clear [thrown] first, then return the offset to zero: instantly under reduced motion,
 * otherwise with a tween.
 */
private suspend fun backOffset(
    reduce: Boolean,
    offset: Animatable<Float, AnimationVector1D>,
    thrown: MutableState<Boolean>,
) {
    // Cleared before the suspending call, so it stays false even if the animation is cancelled.
    thrown.value = false
    if (reduce) {
        offset.snapTo(0f)
    } else {
        offset.animateTo(0f, tween(200))
    }
}
