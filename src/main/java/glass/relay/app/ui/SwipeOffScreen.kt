package glass.relay.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import glass.relay.bridge.work.ProposalCard

/**
 * Animate the card off screen towards [side] or, under reduced motion, mark it thrown
 * immediately without animating.
 */
private suspend fun swipeOffScreen(
    reduce: Boolean,
    offset: Animatable<Float, AnimationVector1D>,
    side: ProposalCard.Swipe,
    thrown: MutableState<Boolean>,
) {
    if (reduce) {
        // The offset is left where it is; only the thrown flag marks the card as gone.
        thrown.value = true
    } else {
        // Any side other than Right is sent to the negative, left-hand target.
        offset.animateTo(if (side == ProposalCard.Swipe.Right) 1600f else -1600f, tween(200))
    }
}
