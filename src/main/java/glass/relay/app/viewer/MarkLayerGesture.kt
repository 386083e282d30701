package glass.relay.app.viewer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.diagnostics.AppEventTapStyle

/**
 * The mark layer's gesture: a still tap reports the tapped point, while moving
 * past the touch slop draws a stroke that is shown while drawing and reported
 * when the pointer lifts. Points are reported divided by the density. Only the
 * moves of a stroke are consumed.
 */
internal suspend fun AwaitPointerEventScope.awaitMarkLayerGesture(
    slopPx: Float,
    density: Float,
    drawingSink: MutableState<List<Offset>>,
    stroked: State<(List<Offset>) -> Unit>,
    tap: State<(Offset) -> Unit>,
) {
    val down = awaitFirstDown()
    val start = down.position
    var points = emptyList<Offset>()
    var drawing = false
    while (true) {
        val event = awaitPointerEvent()
        // A pointer no longer reported ends the gesture. Without a stroke it still counts as a
        // tap.
        val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
        // Straight distance from the down point. With slop 18 and density 3, a move to (18, 0)
        // starts a stroke of (0, 0) and (6, 0).
        if (!drawing && (pointer.position - start).getDistance() >= slopPx) {
            drawing = true
            points = listOf(start / density)
        }
        if (drawing) {
            // Checked before the lift, so the release position is the stroke's last point.
            points = points + (pointer.position / density)
            drawingSink.value = points
            pointer.consume()
        }
        if (!pointer.pressed) break
    }
    if (drawing) {
        // Clearing the preview first means the finished stroke is no longer drawn once it is
        // reported.
        drawingSink.value = emptyList()
        stroked.value(points)
    } else {
        Taps.explicit("viewer.mark.tap", AppEventTapStyle.Plain) {
            tap.value(start / density)
        }
    }
}
