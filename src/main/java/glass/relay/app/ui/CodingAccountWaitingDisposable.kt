package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Discards [form] when the coding account waiting page leaves.
 */
internal class CodingAccountWaitingDisposable(
    private val form: SecretForm,
) : DisposableEffectResult {
    /**
     * Runs whenever the effect leaves composition or its keys change, not only on success.
     */
    override fun dispose() {
        form.discard()
    }
}
