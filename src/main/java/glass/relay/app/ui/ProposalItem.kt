/*
 * Shows the day's proposal at index as a card, passing each decision to onDecide together with
 * that proposal.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.day.RecordedDay

@Composable
fun LazyItemScope.ProposalItem(
    day: RecordedDay,
    index: Int,
    onDecide: (RecordedDay.Proposal, RecordedDay.Decision) -> Unit,
) {
    val proposal = day.proposals[index]
    ProposalCard(proposal) { onDecide(proposal, it) }
}
