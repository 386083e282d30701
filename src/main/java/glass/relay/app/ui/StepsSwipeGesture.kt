package glass.relay.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.conversation.Card
import glass.relay.bridge.conversation.CardSteps
import glass.relay.bridge.diagnostics.AppEventTapStyle
import kotlin.math.abs

/**
 * Horizontal swipe on a steps block: once the drag passes the touch slop
 * mostly sideways it is claimed and consumed; on release a long enough
 * swipe moves one step.
 */
private suspend fun AwaitPointerEventScope.stepsSwipeGesture(
    steps: CardSteps,
    card: Card,
    index: Int,
    forward: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var dx = 0f; var dy = 0f; var swiping = false
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull { it.id == down.id }
        if (ch == null || !ch.pressed) break
        // Another handler consumed the pointer first: leave it alone.
        if (!swiping && ch.isConsumed) return
        val d = ch.positionChange()
        dx += d.x; dy += d.y
        if (!swiping) {
            val slop = viewConfiguration.touchSlop
            when {
                // The sideways distance must exceed 1.5 times the vertical one. With dx 30 and dy
                // 20 it does not, since 30 > 30 fails.
                abs(dx) > slop && abs(dx) > abs(dy) * 1.5f -> swiping = true
                abs(dy) > slop -> return // vertical drag is not ours
            }
        }
        // Consuming each claimed move keeps parent scrollers from also acting on it.
        if (swiping) ch.consume()
    }
    // Rechecked on release with the total distance, because the drag may have swung back after it
    // was claimed.
    if (swiping && kotlin.math.abs(dx) > 24.dp.toPx() && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.5f) {
        // swipe left = next
        Taps.leaf("card.steps.swipe", AppEventTapStyle.Swipe) {
            // Negative dx is a leftward swipe and moves to the next step.
            move(steps, card, index, forward, if (dx < 0f) 1 else -1)
        }
    }
}
