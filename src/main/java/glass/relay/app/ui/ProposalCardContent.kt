/*
 * Renders one loop-review proposal as card content: a title row with an optional bold-bet flag, an
 * optional note, labelled facts, and figure rows formatted for the given locale, followed by a
 * decision area. The decision area reads the two shared Compose state maps, answered and
 * proposalFaults, keyed by proposal id. A decision recorded in answered wins over the loop's own
 * decision. Answer buttons appear only when neither decision exists and the loop offers answers.
 * Each button's click runs an AnswerAction that receives both maps and onRun, and any fault stored
 * under the id is shown beneath.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopReview
import glass.relay.bridge.goals.LoopState
import glass.relay.bridge.goals.decision
import glass.relay.bridge.goals.offersAnswers
import glass.relay.bridge.steer.ControlKind

import java.util.Locale

internal class ProposalCardContent(
    private val proposal: LoopReview.Proposal,
    private val locale: Locale,
    private val loop: LoopState?,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val answerable: Boolean,
    private val proposalFaults: SnapshotStateMap<String, LoopResult.Failure>,
    private val review: LoopReview,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The title fills the row; a bold bet is flagged at its end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title all the width the flag leaves over, so a long title wraps
            // beside the flag instead of pushing it out.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Finding(proposal.title)
            }
            if (proposal.bold) {
                Text(
                    stringResource(R.string.review_bold_bet),
                    color = Palette.inkMid,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        proposal.why?.let { Note(it) }
        // A change that only echoes the title is not shown.
        proposal.change?.takeUnless { it == proposal.title }?.let {
            Fact(stringResource(R.string.review_what_changes), it)
        }
        proposal.goal?.let { Fact(stringResource(R.string.review_serves), it) }
        proposal.metric?.let { Fact(stringResource(R.string.review_metric), it) }
        for (figure in proposal.figures(locale)) {
            FigureRow(figure)
        }
        proposal.counterMetric?.let { Fact(stringResource(R.string.review_counter_metric), it) }
        proposal.stopRule?.let { Fact(stringResource(R.string.review_stop_rule), it) }
        proposal.undo?.let { Fact(stringResource(R.string.review_undo), it) }

        val id = proposal.id
        // Without an id there is no key into either map, and without a loop no decision or offer
        // can be read, so the whole decision area is skipped.
        if (id != null && loop != null) {
            // A decision recorded this session shows at once; otherwise an answerable card shows the loop's own
            // decision for the proposal.
            val decision = answered[id] ?: if (answerable) loop.decision(proposal) else null
            // If decidedLabel yields null for a decision, the card shows neither a state line nor
            // buttons. When answerable is false and answered has no entry, decision is null and
            // the button branch is also skipped.
            if (decision != null) {
                decidedLabel(decision)?.let { (icon, label) -> StateLine(icon, label) }
            } else if (answerable && loop.offersAnswers(proposal)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each choice gets an equal share of the row through weight 1f.
                    for (decision in LoopCardDecision.choices) {
                        Box(Modifier.weight(1f)) {
                            PillButton(
                                decisionAnswer(decision),
                                id = "loop.review.proposal_answer",
                                kind = ControlKind.ANSWER,
                                detail = "$id.${decision.wire}",
                                onClick = remember(review, id, decision, onRun) {
                                    // The action is rebuilt only when review, id, decision or
                                    // onRun change. The two maps are not remember keys, so a new
                                    // map instance alone leaves the earlier action in place.
                                    AnswerAction(review, id, decision, answered, proposalFaults, onRun)
                                },
                            )
                        }
                    }
                }
            }
            // Directly under the buttons: the fault a refused run left for this proposal.
            proposalFaults[id]?.let { Note(faultLine(it)) }
        }
    }
}
