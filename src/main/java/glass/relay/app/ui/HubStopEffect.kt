/*
 * Implements DisposableEffectResult, so Compose stops the conversation hub when the effect leaves
 * composition.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.conversation.ConversationHub

class HubStopEffect(private val hub: ConversationHub) : DisposableEffectResult {
    override fun dispose() = hub.stop()
}
