package glass.relay.app.ui

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * The two motion vocabularies shared by rolling surfaces. One set of specs; each surface picks the family.
 *
 * - [State] is the continuous answer ("where is the live value") — eased, settles.
 * - [Beat] is the deliberate event ("that's a new fact") — a spring with no overshoot.
 */
class Roll private constructor(
    val fade: FiniteAnimationSpec<Float>,
    val move: FiniteAnimationSpec<IntOffset>,
    val size: FiniteAnimationSpec<IntSize>,
) {
    companion object {
        /**
         * All three specs share one 200 ms ease-out curve, so fade, move and resize finish
         * together.
         */
        val State: Roll = Roll(
            fade = tween(durationMillis = 200, easing = EaseOut),
            move = tween(durationMillis = 200, easing = EaseOut),
            size = tween(durationMillis = 200, easing = EaseOut),
        )

        /**
         * All three Beat springs use this value so they settle together; a higher stiffness
         * settles faster.
         */
        private const val beatStiffness = 438.64908f

        // Critically damped spring: settles without bouncing.
        val Beat: Roll = Roll(
            fade = spring(dampingRatio = 1f, stiffness = beatStiffness),
            move = spring(dampingRatio = 1f, stiffness = beatStiffness),
            size = spring(dampingRatio = 1f, stiffness = beatStiffness),
        )
    }
}
