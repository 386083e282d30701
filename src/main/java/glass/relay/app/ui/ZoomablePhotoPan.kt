package glass.relay.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/** Pinch-zoom and pan: pinches always, one-finger drags only while zoomed in. */
internal suspend fun PointerInputScope.trackZoomPan(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    image: ImageBitmap,
    box: MutableState<IntSize>,
) {
    awaitEachGesture {
        // Unconsumed is not required, so a down already taken by the tap detector still starts
        // tracking.
        awaitFirstDown(requireUnconsumed = false)
        // Runs until every finger is lifted, so one gesture covers the whole touch.
        do {
            val event = awaitPointerEvent()
            val fingers = event.changes.count { it.pressed }
            // A one-finger drag at 1x is left unconsumed.
            if (fingers >= 2 || scale.floatValue > 1f) {
                // Clamped to 1x–8x. At 6x, a 1.5 spread gives 9, which stops at 8.
                val next = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 8f)
                // The gesture's focus, measured from the viewport center (zoom
                // centers there): a spread zooms around the pinch center, and its
                // pan slides both fingers together.
                val focus = if (fingers >= 2) {
                    event.calculateCentroid(useCurrent = true) -
                        Offset(size.width / 2f, size.height / 2f)
                } else {
                    Offset.Zero
                }
                // Keep the point under the pinch center fixed as the scale
                // changes (scale∘offset maps image→screen, around the center),
                // then slide with the pan.
                val raw = focus -
                    (focus - offset.value) * (next / scale.floatValue) +
                    event.calculatePan()
                // Set only after raw is built, which needs the old scale for the ratio.
                scale.floatValue = next
                offset.value = boundedOffset(image, box, raw, next)
                // Only moved pointers are consumed, so stationary changes stay visible to other
                // handlers.
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
