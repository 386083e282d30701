/*
 * Undoes a Compose disposable effect: when the effect leaves composition, it detaches the
 * lifecycle observer from its owner, then stops the conversation hub.
 */
package glass.relay.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import glass.relay.app.conversation.ConversationHub

class ObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val hub: ConversationHub,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        hub.stop()
    }
}
