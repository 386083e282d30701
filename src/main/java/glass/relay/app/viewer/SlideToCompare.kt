/*
 * Turns one press-and-drag on the slider track into a 0-to-1 fraction in the shared float state,
 * then logs a single tap after the pointer lifts.
 */
package glass.relay.app.viewer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.diagnostics.AppEventTapStyle

/**
 * The slider's hit-track: a press jumps, a drag follows, and lifting always commits one reading.
 */
internal suspend fun AwaitPointerEventScope.slideToCompare(at: MutableFloatState) {
    val down = awaitFirstDown()
    // Width is floored at 1 so a zero-width track can't divide by zero; x=150 on a 300-wide track
    // gives 0.5, and points past either edge clamp to 0 or 1.
    at.floatValue = (down.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
    // Loops until the first pressed pointer lifts; other pointers never move the value.
    do {
        val event = awaitPointerEvent()
        event.changes.firstOrNull { it.id == down.id }?.let { change ->
            at.floatValue = (change.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
            change.consume()
        }
    } while (event.changes.any { it.id == down.id && it.pressed })
    Taps.explicit("viewer.compare.slide", AppEventTapStyle.Plain) {}
}
