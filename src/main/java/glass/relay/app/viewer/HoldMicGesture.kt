package glass.relay.app.viewer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.diagnostics.AppEventTapStyle

/**
 * The mic's press-and-hold gesture: the first down runs the hold action (logged
 * as a button tap), and the release action runs once the pointer lifts or is
 * no longer reported. Every tracked change is consumed.
 */
internal suspend fun AwaitPointerEventScope.awaitHoldMicGesture(
    id: String,
    hold: State<() -> Unit>,
    release: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    // Consuming the down keeps other handlers from also reacting to the press that starts the
    // hold.
    down.consume()
    Taps.explicit(id, AppEventTapStyle.Button) { hold.value() }
    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer is followed. If it disappears from the events, the gesture ends
        // anyway, so release always follows hold.
        val tracked = event.changes.firstOrNull { it.id == down.id }
        tracked?.consume()
        if (tracked == null || !tracked.pressed) {
            // Read through State at release time, so the latest lambda runs even if it changed
            // during the hold.
            release.value()
            return
        }
    }
}
