/*
 * Picks and draws the card for one id in the work stack, as the content block of an
 * AnimatedContent keyed by string id. Ask and Question items go inside Passing, whose callback
 * hands the item to pass, and draw through their own content classes. Proposals render directly as
 * ProposalCardView. A proposal's busy and refusal state is looked up in the session's acting set
 * and notices map under the key proposal.<id>.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.work.ProposalCard
import glass.relay.bridge.work.WorkLayout
import glass.relay.bridge.work.WorkSession

/** One stack card for the shown id (falling back to the top item): asks and questions
 *  are wrapped in Passing, proposals render as a card that takes both swipes. */
internal class WorkStackItemContent(
    private val ordered: List<WorkLayout.Item>,
    private val top: WorkLayout.Item,
    private val pass: (WorkLayout.Item) -> Unit,
    private val work: WorkSession.State,
    private val editing: String?,
    private val aiName: String,
    private val voiceOpen: Boolean,
    private val actions: WorkActions,
    private val onEditing: (String?) -> Unit,
    private val conversation: ConversationState,
    private val now: Long,
    private val onPeek: (String) -> Unit,
) : @Composable (AnimatedContentScope, String) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        shownId: String
    ) {
        // If no item in ordered has the shown id, for example because the item has since been
        // removed, the top item is drawn, so the slot never renders nothing.
        val item = ordered.firstOrNull { it.id == shownId } ?: top
        when (item) {
            is WorkLayout.Item.Ask -> Passing({ pass(item) }) {
                WorkStackAskContent(
                    item,
                    conversation,
                    work,
                    now,
                    actions
                )()
            }

            is WorkLayout.Item.Question -> Passing({ pass(item) }) {
                WorkStackQuestionContent(
                    item,
                    now,
                    actions,
                    onPeek
                )()
            }

            is WorkLayout.Item.Proposal -> ProposalCardView(
                proposal = item.proposal,
                board = work.board,
                aiName = aiName,
                busy = "proposal.${item.proposal.id}" in work.acting,
                refusal = work.notices["proposal.${item.proposal.id}"],
                voiceOpen = voiceOpen,
                actions = actions,
                swipes = setOf(
                    ProposalCard.Swipe.Right,
                    ProposalCard.Swipe.Left
                ),
                editing = editing == item.proposal.id,
                onEditing = { open -> onEditing(if (open) item.proposal.id else null) },
            )
        }
    }
}
