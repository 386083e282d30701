package glass.relay.app.ui

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.feed.FeedFault

/**
 * The `forgetDone(jobId, onDone)` seam a done screen uses; it forwards to
 * [ConversationHub.forgetDone], which reports the outcome to `onDone`.
 */
private class ForgetDoneFn(private val hub: ConversationHub) :
    (String, (FeedFault?) -> Unit) -> Unit {
    /**
     * Only the hub calls onDone; this class passes it on untouched.
     */
    override fun invoke(jobId: String, onDone: (FeedFault?) -> Unit) =
        hub.forgetDone(jobId, onDone)
}
