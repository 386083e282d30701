/*
 * Discards the wrapped form when the Compose effect returning this object is disposed.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

private class IntentFrameDisposer(private val form: SecretForm) : DisposableEffectResult {
    override fun dispose() {
        form.discard()
    }
}
