package glass.relay.app.viewer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Zooms and pans. A pinch zooms between 1x and 5x; once zoomed in, a single
 * finger pans too unless [twoFingers] is set. The pan stays within the zoomed
 * content.
 */
internal suspend fun AwaitPointerEventScope.handleZoom(
    twoFingers: Boolean,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    // Starts even when a child has already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val fingers = event.changes.count { it.pressed }
        // One finger at 1x is ignored, so it stays free for scrolling and taps.
        if (fingers >= 2 || (!twoFingers && scale.floatValue > 1f)) {
            scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
            // Half the overflow: width 400 at 3x gives 1200, so the pan reaches ±400.
            val reach = size.width * (scale.floatValue - 1f) / 2f
            val drop = size.height * (scale.floatValue - 1f) / 2f
            val moved = offset.value + event.calculatePan()
            // Back at 1x, the content snaps back to centre.
            offset.value = if (scale.floatValue == 1f) Offset.Zero else
                Offset(moved.x.coerceIn(-reach, reach), moved.y.coerceIn(-drop, drop))
            // Only moved pointers are consumed.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
