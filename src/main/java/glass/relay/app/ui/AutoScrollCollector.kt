package glass.relay.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

/**
 * The collector behind the list's auto-scroll: it tracks the content edge and follows it
 * while the view is near the end.
 *
 * The first emit snaps directly to the edge. Every later emit that grew the edge, while the
 * view is within one viewport of the last known edge, scrolls to it (Still snaps, otherwise
 * it animates); a view scrolled further away stays where it is.
 */
internal class AutoScrollCollector(
    private val known: Ref.IntRef,
    private val scroll: ScrollState,
    private val viewport: Int,
    private val still: Boolean,
) : FlowCollector<Int> {
    override suspend fun emit(edge: Int) {
        // An unbounded edge is not content; ignore it without recording it.
        if (edge == Int.MAX_VALUE) return
        // Example: known 1000, scroll 700, viewport 400 gives 300 <= 400, so a larger edge is
        // followed.
        when {
            // A negative known edge means nothing has been seen yet, so the first real edge snaps
            // regardless of Still.
            known.element < 0 -> scroll.scrollTo(edge)
            // Follow growth only while the view is close to the previous edge.
            edge > known.element && known.element - scroll.value <= viewport ->
                if (still) scroll.scrollTo(edge)
                else scroll.animateScrollTo(edge, tween(200, easing = FastOutSlowInEasing))
        }
        // Recorded even when the view stayed put, so later nearness checks use the newest edge.
        known.element = edge
    }
}
