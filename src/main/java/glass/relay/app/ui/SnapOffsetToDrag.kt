package glass.relay.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref

/** Snap the offset to the current drag translation held in [dx]. */
private suspend fun snapOffsetToDrag(offset: Animatable<Float, AnimationVector1D>, dx: Ref.FloatRef) {
    // Reads dx once; later drag changes need another call.
    offset.snapTo(dx.element)
}
