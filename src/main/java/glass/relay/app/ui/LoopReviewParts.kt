package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopFormat
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopReview
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.decideProposal
import java.util.Locale

/** The top of the weekly review: its week, its line and the headline figure against its target. */
@Composable
internal fun ReviewHead(review: LoopReview, locale: Locale) {
    val labels = labelWords()
    val reviewOf = stringResource(R.string.review_of)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        review.week.text(locale)?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
        Text(review.line ?: stringResource(R.string.review_title), color = Palette.ink, style = RelayType.title)
        review.headline?.let { headline ->
            Text(
                LoopFormat.headline(headline, locale, { labels[it] ?: "—" }, { a, b -> reviewOf.format(locale, a, b) }),
                color = Palette.ink,
                style = RelayType.body,
            )
            headline.whyMissing?.let { CardNote(it) }
        }
    }
}

/**
 * Answers a proposal of the review: sends the decision and shows it at once. If the command
 * fails, the answer is dropped again and the failure kept under the proposal's id.
 */
internal class AnswerAction(
    private val review: LoopReview,
    private val id: String,
    private val decision: LoopCardDecision,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val proposalFaults: SnapshotStateMap<String, LoopResult.Failure>,
    private val onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val command = LoopWire.decideProposal(review.week.from, id, decision == LoopCardDecision.Accepted) ?: return
        answered[id] = decision
        proposalFaults.remove(id)
        onRun(command) { fault ->
            if (fault != null) {
                answered.remove(id)
                proposalFaults[id] = fault
            }
        }
    }
}
