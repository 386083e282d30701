/*
 * Disposable-effect result with nothing to clean up on disposal.
 */
package glass.relay.app.steer

import androidx.compose.runtime.DisposableEffectResult

class ChipEffectNoop : DisposableEffectResult {
    override fun dispose() {}
}
