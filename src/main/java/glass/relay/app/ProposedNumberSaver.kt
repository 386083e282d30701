package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.people.MobileNumberOutcome
import glass.relay.bridge.people.NumberProposal
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that saves the proposed number through `ConversationHub`
 * and returns its outcome.
 */
internal class ProposedNumberSaver(
    private val hub: ConversationHub,
    private val proposal: NumberProposal,
    private val words: (MobileNumberOutcome) -> String,
) {
    /**
     * Suspends until `hub.saveProposedNumber` returns, then returns its outcome as is. `words` is
     * handed to the hub unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): MobileNumberOutcome =
        hub.saveProposedNumber(proposal, words)
}
