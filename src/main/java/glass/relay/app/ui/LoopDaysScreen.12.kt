package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.bridge.goals.LoopExperiment
import glass.relay.bridge.goals.LoopExperimentDecision
import glass.relay.bridge.goals.LoopExperimentState
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.steer.ControlKind

@Composable
private fun ExperimentCard(
    experiment: LoopExperiment,
    saving: Boolean,
    failure: LoopResult.Failure?,
    onAnswer: (LoopExperimentDecision) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Label row.
        val label = experimentLabel(experiment.state)
        // The row is emitted only when it has content, so an empty row never adds a blank gap of
        // 8dp spacing to the column.
        if (label != null || experiment.isBoldBet) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (label != null) {
                    val (icon, labelText) = label
                    // The label text follows the icon, so the icon carries no description of its
                    // own.
                    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Palette.inkMid)
                    Text(labelText, color = Palette.inkMid, fontSize = 14.sp)
                }
                if (experiment.isBoldBet) {
                    Text(stringResource(R.string.review_bold_bet), color = Palette.inkMid, fontSize = 14.sp)
                }
            }
        }

        // Title.
        Text(experiment.title, color = Palette.ink, fontSize = 16.sp)

        // Why.
        experiment.why?.let { why ->
            Text(why, color = Palette.inkMid, fontSize = 14.sp)
        }

        // Metric.
        experiment.metric?.let { m ->
            Text(stringResource(R.string.review_metric) + " · " + m, color = Palette.inkMid, fontSize = 14.sp)
        }

        // Judged-on footer.
        experiment.judged()?.let { judgedText ->
            Text(stringResource(R.string.loop_judged_on, judgedText), color = Palette.inkMid, fontSize = 14.sp)
        }

        // Saving / decisions row.
        if (saving) {
            // While saving, the decision buttons are replaced by this text, so no further answer
            // can be tapped until saving ends.
            Text(stringResource(R.string.checkin_saving), color = Palette.inkMid, fontSize = 14.sp)
        } else if (experiment.decisions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (decision in experiment.decisions) {
                    // The commandId joins the experiment id and the decision's wire value, so each
                    // button is distinct across cards. For example, "e7" and "keep" give
                    // "e7.keep".
                    PillButton(
                        label = experimentAnswer(decision),
                        callSite = "loop.experiment.answer",
                        kind = ControlKind.ANSWER,
                        onClick = { onAnswer(decision) },
                        commandId = "${experiment.id}.${decision.wire}",
                    )
                }
            }
        }

        // Failure.
        failure?.let { f ->
            Text(faultLine(f), color = Palette.inkMid, fontSize = 14.sp)
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────

private fun setStates(
    state: MutableState<Map<String, LoopExperimentState>>,
    map: Map<String, LoopExperimentState>,
) {
    // Assigning a whole new map is what notifies Compose readers. Changing the old map in place
    // would not trigger recomposition.
    state.value = map
}

private fun setFailures(
    state: MutableState<Map<String, LoopResult.Failure>>,
    map: Map<String, LoopResult.Failure>,
) {
    // As with setStates, the map is replaced whole so that readers recompose.
    state.value = map
}
