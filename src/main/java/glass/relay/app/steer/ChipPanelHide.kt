/*
 * Effect result that hides the chip panel, if any, on disposal.
 */
package glass.relay.app.steer

import androidx.compose.runtime.DisposableEffectResult

class ChipPanelHide(private val chipPanel: SteerPanel?) : DisposableEffectResult {
    override fun dispose() { chipPanel?.hide() }
}
