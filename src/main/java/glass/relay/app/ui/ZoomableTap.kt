/*
 * Turns the zoomable photo's tap response into a plain (Offset) -> Unit value, so a gesture
 * detector can hold it as one object; every tap forwards the captured scopes, states, enabled flag
 * and bitmap to zoomablePhotoTap.
 */
package glass.relay.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** Tap handler for the zoomable photo, bound to the state captured by its
 *  gesture detector. */
private class ZoomableTap(
    private val scope: PointerInputScope,
    private val scale: MutableFloatState,
    private val coroutineScope: CoroutineScope,
    private val offsetState: MutableState<Offset>,
    private val enabled: Boolean,
    private val bitmap: ImageBitmap?,
    private val gestureState: MutableState<Unit?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The enabled flag and bitmap are fixed when the handler is built, so later changes need a
        // new instance; the tap position goes last.
        zoomablePhotoTap(
            scope,
            scale,
            coroutineScope,
            offsetState,
            enabled,
            bitmap,
            gestureState,
            offset,
        )
    }
}
