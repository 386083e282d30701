/*
 * Renders one proposal row. The item at the given index is cast to a proposal and shown in a
 * ReviewCard as a LoopReviewProposalDetail. Every row built by one instance gets the same locale,
 * loop, enclosing review, answerable flag, answered and fault snapshot maps, and onRun callback.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopReview
import glass.relay.bridge.goals.LoopState
import java.util.Locale

class LoopReviewProposalItem(
    private val items: List<Any?>,
    private val locale: Locale,
    private val loop: LoopState,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val answerable: Boolean,
    private val proposalFaults: SnapshotStateMap<String, LoopResult.Failure>,
    private val review: LoopReview,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the list holds anything but a LoopReview.Proposal at this
        // index.
        val proposal = items[index] as LoopReview.Proposal
        ReviewCard {
            ProposalCardContent(
                proposal,
                locale,
                loop,
                answered,
                answerable,
                proposalFaults,
                review,
                onRun,
            )()
        }
    }
}
