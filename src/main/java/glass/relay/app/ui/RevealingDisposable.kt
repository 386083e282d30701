/*
 * On disposal, calls the revealing callback, read from its State at that moment, with false.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class RevealingDisposable(
    private val revealing: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() = revealing.value(false)
}
