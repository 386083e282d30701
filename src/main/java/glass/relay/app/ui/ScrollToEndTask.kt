package glass.relay.app.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState

/**
 * Scrolls the list to its end: jump straight under Still, animate otherwise.
 */
internal class ScrollToEndTask(
    private val still: Boolean,
    private val scroll: ScrollState,
) {
    suspend operator fun invoke() {
        // The end is read once, so content added during the animation is not followed.
        val end = scroll.maxValue
        if (still) scroll.scrollTo(end) else scroll.animateScrollTo(end, tween(200))
    }
}
