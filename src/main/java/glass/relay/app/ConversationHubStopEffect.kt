package glass.relay.app

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.conversation.ConversationHub

/**
 * The [androidx.compose.runtime.DisposableEffect] result for the conversation hub's lifecycle.
 *
 * When the effect leaves the composition, this stops the hub.
 */
internal class ConversationHubStopEffect(
    private val hub: ConversationHub,
) : DisposableEffectResult {
    /**
     * Compose also calls this when the effect's keys change, before the effect restarts.
     */
    override fun dispose() {
        hub.stop()
    }
}
