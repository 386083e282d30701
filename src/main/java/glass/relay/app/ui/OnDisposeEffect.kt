/*
 * Runs the onLeave callback when Compose disposes the effect.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeEffect(private val onLeave: () -> Unit) : DisposableEffectResult {
  override fun dispose() {
    onLeave()
  }
}
