/*
 * Disposal handle for a DisposableEffect that detaches the given observer from the owner's
 * lifecycle when the effect leaves composition.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class FirstConversationObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the observer would keep receiving lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
