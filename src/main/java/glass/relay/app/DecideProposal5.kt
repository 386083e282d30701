/*
 * Serves as a two-argument callback that takes a proposal and a decision and passes both, in that
 * order, to decideProposal.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.day.RecordedDay

private class DecideProposal5(private val hub: ConversationHub) :
    (RecordedDay.Proposal, RecordedDay.Decision) -> Unit {
    override fun invoke(proposal: RecordedDay.Proposal, decision: RecordedDay.Decision) =
        hub.decideProposal(proposal, decision)
}
