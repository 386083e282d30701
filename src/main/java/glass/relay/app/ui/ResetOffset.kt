package glass.relay.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Snap the offset back to zero instantly under reduced motion, otherwise settle it with a tween. */
private suspend fun resetOffset(reduce: Boolean, offset: Animatable<Float, AnimationVector1D>) {
    // snapTo jumps with no animation frames, so reduced motion shows no movement back.
    if (reduce) {
        offset.snapTo(0f)
    } else {
        offset.animateTo(0f, tween(200))
    }
}
