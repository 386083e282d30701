/*
 * Lays out one experiment card inside whatever container calls Content: a title row with an
 * optional bold-bet label, then labelled facts, figure rows and the shared Answers block. Each
 * fact row appears only when its value is non-null, so a sparse experiment leaves no blank labels.
 * The answered, edits, faults and editingDelegate state and onRun come from the caller and pass
 * unchanged into Answers with the experiment's id.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.bridge.goals.LoopCard
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopFormat
import glass.relay.bridge.goals.LoopResult

import java.util.Locale

/** An experiment: the change, how to read it, and where it stops. */
internal class TeardownCardScreenExperimentContent(
    private val experiment: LoopCard.Experiment,
    private val card: LoopCard,
    private val constraintTitle: String,
    private val locale: Locale?,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val edits: SnapshotStateMap<String, String>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val faults: SnapshotStateMap<String, LoopResult.Failure>,
    private val editingDelegate: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // The title takes the remaining width; the bold-bet label sits at its end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                CardFinding(experiment.title)
            }
            if (experiment.bold) {
                Text(
                    text = stringResource(R.string.review_bold_bet),
                    color = Palette.inkMid,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        experiment.change?.let { CardFact(stringResource(R.string.review_what_changes), it) }
        // servesText combines the experiment's serves with constraintTitle; a null result drops
        // the serves row entirely.
        card.servesText(experiment.serves, constraintTitle)?.let {
            CardFact(stringResource(R.string.review_serves), it)
        }
        experiment.start?.let { CardFact(stringResource(R.string.card_starts), it) }
        // Content needs a non-null locale, because both this date and the figures below unwrap it
        // with !!; a null result from LoopFormat.day skips the judged-on row.
        LoopFormat.day(experiment.judge, locale!!)?.let {
            CardFact(stringResource(R.string.card_judged_on), it)
        }
        experiment.metric?.let { CardFact(stringResource(R.string.review_metric), it) }
        // One FigureRow per figure in list order; an empty list adds nothing between the metric
        // and counter-metric rows.
        experiment.figures(locale!!).forEach { figure -> FigureRow(figure) }
        experiment.counterMetric?.let { CardFact(stringResource(R.string.review_counter_metric), it) }
        experiment.stopRule?.let { CardFact(stringResource(R.string.review_stop_rule), it) }
        experiment.undo?.let { CardFact(stringResource(R.string.review_undo), it) }
        // Answers receives the same caller-owned state as for a lesson card, and experiment.id is
        // the only argument that differs.
        Answers(card, answered, edits, onRun, faults, editingDelegate, experiment.id)
    }
}
