package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/**
 * The bare `() -> Unit` delegate that bridges to [ConversationHub.tookShown].
 */
internal class TookShownRef(private val hub: ConversationHub) : () -> Unit {
    /**
     * Holds no state of its own; every call reaches the hub once.
     */
    override fun invoke() {
        hub.tookShown()
    }
}
