/*
 * Renders an AdjustmentCard for today and, once the user picks an answer, sends a decideAdjustment
 * command for the awaiting adjustment's date through onRun. The caller's answeredAdjustment and
 * adjustmentFault states are written here: the first before the command runs, the second from its
 * result.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.LoopAdjustmentRef
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopDay
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopWire

/** Lazy list item for the pending plan adjustment; an answer is marked at once and undone if the command fails. */
@Composable
internal fun LazyItemScope.AdjustmentItem(
    today: LoopDay,
    awaiting: LoopAdjustmentRef,
    onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    answeredAdjustment: MutableState<LoopAdjustmentRef?>,
    adjustmentFault: MutableState<LoopResult.Failure?>,
) {
    AdjustmentCard(today) { given ->
        answeredAdjustment.value = awaiting
        // Any earlier fault is cleared as a new attempt starts, so a stale error is not shown
        // beside the fresh answer.
        adjustmentFault.value = null
        onRun(LoopWire.decideAdjustment(awaiting.date, given)) { failure ->
            if (failure != null) {
                answeredAdjustment.value = null
                adjustmentFault.value = failure
            }
        }
    }
}
