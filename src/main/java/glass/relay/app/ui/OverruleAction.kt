package glass.relay.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopExperimentDecision
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.decideExperiment

/**
 * Overrules the verdict on an experiment: sends the decision and marks the experiment
 * as overruled. If the command fails, the mark is dropped and the failure recorded.
 */
internal class OverruleAction(
    private val id: String,
    private val decision: LoopExperimentDecision,
    private val overruled: SnapshotStateMap<String, Boolean>,
    private val verdictFaults: SnapshotStateMap<String, LoopResult.Failure>,
    private val onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // When no command can be built, nothing is marked or sent.
        val command = LoopWire.decideExperiment(id, decision) ?: return
        // Marked before sending so the overrule shows at once; a failure rolls it back.
        overruled[id] = true
        verdictFaults.remove(id) // clear any earlier failure for this attempt
        // A null fault means success, so the mark stays.
        onRun(command) { fault ->
            if (fault != null) {
                overruled.remove(id) // not sent; drop the overrule
                verdictFaults[id] = fault
            }
        }
    }
}
