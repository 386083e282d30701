/*
 * Fills the screen with a ring overlay under a given appearance, handing RingCanvas the ring
 * state, the reduce-motion flag and this root's window offset.
 */
package glass.relay.app.steer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import glass.relay.app.ui.LocalAppearance
import glass.relay.bridge.design.Appearance

@Composable
private fun RingBackdrop(
    appearance: Appearance,
    r: SteerOverlayState.Ring,
    reduceMotion: Boolean
) {
    // Content inside reads LocalAppearance, so RingCanvas sees the passed appearance instead of
    // the surrounding one.
    CompositionLocalProvider(LocalAppearance provides appearance) {
        // Window position of this root, handed to RingCanvas.
        var pos by remember { mutableStateOf(Offset.Zero) }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { pos = it.positionInWindow() },
            contentAlignment = Alignment.TopStart
        ) {
            RingCanvas(r, pos, reduceMotion)
        }
    }
}
