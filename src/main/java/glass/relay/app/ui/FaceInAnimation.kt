package glass.relay.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/**
 * Runs the entry `faceIn` animation: nothing when [still] is set, otherwise a 180ms pause
 * followed by a spring to 1.
 */
internal suspend fun faceInAnimation(
    still: Boolean,
    faceIn: Animatable<Float, AnimationVector1D>,
) {
    // When still, faceIn keeps whatever value it already holds; nothing moves it to 1.
    if (still) return
    delay(180)
    // A no-bounce spring never overshoots, so the value settles at 1 without passing it.
    faceIn.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 158f,
        ),
    )
}
