package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.feed.FeedFault

/**
 * The bare `(String, (FeedFault) -> Unit) -> Unit` delegate that bridges to
 * [ConversationHub.forgetDone].
 */
internal class ForgetDoneRef(private val hub: ConversationHub) : (String, (FeedFault) -> Unit) -> Unit {
    /**
     * keep and onDone pass through unchanged; the hub decides when onDone runs.
     */
    override fun invoke(keep: String, onDone: (FeedFault) -> Unit) {
        hub.forgetDone(keep, onDone)
    }
}
