package glass.relay.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import glass.relay.bridge.day.PhotoRoll

/**
 * Turns a two-finger pinch into a change of grid columns.
 *
 * Events are read without being consumed, so taps still reach the cells. The
 * zoom is accumulated in [scale] while two or more pointers are down and reset
 * whenever the column count changes; the gesture ends once no pointer is pressed.
 */
internal suspend fun AwaitPointerEventScope.detectPinch(
    columns: PhotoRoll.Columns,
    onColumns: (PhotoRoll.Columns) -> Unit,
    scale: MutableFloatState,
) {
    // With requireUnconsumed = false, the pinch can still start after a cell has consumed the
    // down.
    awaitFirstDown(requireUnconsumed = false)
    scale.floatValue = 1f
    var current = columns
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } >= 2) {
            // Zoom multiplies across events, so two steps of 1.1 give 1.21.
            scale.floatValue *= event.calculateZoom()
            val next = current.pinched(scale.floatValue)
            if (next != current) {
                current = next
                onColumns(next)
                // After the reset, the next column step needs a full pinch of its own.
                scale.floatValue = 1f
            }
        }
        if (event.changes.none { it.pressed }) return
    }
}
