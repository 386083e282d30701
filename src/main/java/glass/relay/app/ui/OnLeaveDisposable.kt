package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** Runs [onLeave] when the effect is disposed. */
private class OnLeaveDisposable(
    private val onLeave: () -> Unit,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = onLeave()
}
