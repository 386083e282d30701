/*
 * Turns a double-tap into an animated zoom change on the scale and offset state that the
 * pinch-and-pan handler also drives. When zoomed in, it animates back to scale 1 at the centre.
 * Otherwise it animates to scale 2, aimed at the tapped point, with the offset clamped by
 * boundedOffset.
 */
package glass.relay.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope

/** Tap gestures: double-tap toggles zoom around the tapped point. */
internal suspend fun PointerInputScope.detectZoomTaps(
    scale: MutableFloatState,
    scope: CoroutineScope,
    offset: MutableState<Offset>,
    reduce: Boolean,
    image: ImageBitmap,
    box: MutableState<IntSize>,
): Unit =
    detectTapGestures(
        onDoubleTap = { tap ->
            if (scale.floatValue > 1f) {
                animateZoomTo(scope, scale, offset, reduce, 1f, Offset.Zero)
            } else {
                // On a 1000×800 viewport, a tap at (700, 400) is (200, 0) from the centre, so the
                // target is (-400, 0). At scale 2 that point maps to 200·2 − 400 = 0, which is the
                // centre.
                val target = (-(tap - Offset(size.width / 2f, size.height / 2f))) * 2f
                animateZoomTo(scope, scale, offset, reduce, 2f,
                    boundedOffset(image, box, target, 2f))
            }
        },
    )
