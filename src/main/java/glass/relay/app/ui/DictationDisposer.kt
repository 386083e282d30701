package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

import glass.relay.app.viewer.HeldDictation

/** Cancels the held dictation when the effect leaves composition. */
private class DictationDisposer(private val dictation: HeldDictation) :
    DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        dictation.cancel()
    }
}
