/*
 * Renders one ExperimentCard per shown experiment, then an unread hint when the loop reports
 * unread experiments. Two caller-owned maps keyed by experiment id carry a tap's outcome: deciding
 * keeps the state the experiment had when its answer was sent, and experimentFaults keeps the last
 * failure. Only a tap and a failure callback write them.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopExperiment
import glass.relay.bridge.goals.LoopExperimentState
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopState
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.decideExperiment
import glass.relay.bridge.goals.hasUnreadExperiments

// The card shows as decided as soon as the command is sent; a failure reverts it and records the reason.
internal class ExperimentItemsContent(
    private val shownExperiments: List<LoopExperiment>,
    private val loop: LoopState,
    private val onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    private val deciding: MutableState<Map<String, LoopExperimentState>>,
    private val experimentFaults: MutableState<Map<String, LoopResult.Failure>>,
) {
    @Composable
    operator fun invoke() {
        for (exp in shownExperiments) {
            // This is true only while the experiment still reports the state stored at the tap, so
            // once a refresh changes exp.state the card stops saving even though its entry stays
            // in the map.
            val decidedLocally = deciding.value[exp.id] == exp.state
            val fault = experimentFaults.value[exp.id]
            ExperimentCard(
                experiment = exp,
                saving = decidedLocally,
                failure = fault,
                onAnswer = { dec ->
                    val cmd = LoopWire.decideExperiment(exp.id, dec)
                    if (cmd != null) {
                        deciding.value = deciding.value + (exp.id to exp.state)
                        // Clears an earlier failure so a retry does not show the old reason while
                        // saving.
                        experimentFaults.value -= exp.id
                        // A null result means success and changes nothing here, while a failure
                        // drops the saving mark and stores the reason for the card.
                        onRun(cmd) { result: LoopResult.Failure? ->
                            result?.let { f ->
                                deciding.value -= exp.id
                                experimentFaults.value += exp.id to f
                            }
                        }
                    }
                },
            )
        }
        if (loop.hasUnreadExperiments) {
            Text(
                text = stringResource(id = R.string.loop_experiments_unread),
                modifier = Modifier.padding(0.dp, 12.dp),
                color = Palette.inkMid,
                fontSize = 14f.sp,
            )
        }
    }
}
