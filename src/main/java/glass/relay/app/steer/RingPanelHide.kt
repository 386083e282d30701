/*
 * Effect result that hides the ring panel, if any, on disposal.
 */
package glass.relay.app.steer

import androidx.compose.runtime.DisposableEffectResult

class RingPanelHide(private val ringPanel: SteerPanel?) : DisposableEffectResult {
    override fun dispose() { ringPanel?.hide() }
}
