/*
 * Renders one HeardCard per heard item, then an unread hint when the loop reports unread heard
 * items. A dismiss tap adds the item's id to dismissing, clears its fault and sends the dismiss
 * command through onRun. A failure removes the id and records the reason in heardFaults, while
 * success calls onAsk.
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
import glass.relay.bridge.goals.LoopHeard
import glass.relay.bridge.goals.LoopHeardDecision
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopState
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.decideHeard
import glass.relay.bridge.goals.hasUnreadHeard

internal class HeardItemsContent(
    private val heardItems: List<LoopHeard>,
    private val loop: LoopState,
    private val onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    private val onAsk: () -> Unit,
    private val dismissing: MutableState<Set<String>>,
    private val heardFaults: MutableState<Map<String, LoopResult.Failure>>,
) {
    @Composable
    operator fun invoke() {
        for (heard in heardItems) {
            // Cards that don't offer dismiss never show saving, even if their id is in the set.
            val dismissed = heard.id in dismissing.value && heard.offersDismiss
            val f = heardFaults.value[heard.id]
            HeardCard(
                item = heard,
                saving = dismissed,
                failure = f,
                onDismiss = {
                    val dismiss = LoopWire.decideHeard(heard.id, LoopHeardDecision.Dismiss)
                    // Ignore repeated taps while a dismiss for this id is still in flight.
                    if (dismiss != null && heard.id !in dismissing.value) {
                        // The id is added before onRun so the guard above drops further taps until
                        // the command fails.
                        dismissing.value = dismissing.value + heard.id
                        heardFaults.value -= heard.id
                        onRun(dismiss) { failure ->
                            if (failure != null) {
                                // Removing the id both ends saving and lets the dismiss be tapped
                                // again.
                                dismissing.value -= heard.id
                                heardFaults.value += heard.id to failure
                            } else {
                                // The id is left in dismissing on success, so the card keeps
                                // showing saving for as long as it is still listed and offers
                                // dismiss.
                                onAsk()
                            }
                        }
                    }
                },
            )
        }
        if (loop.hasUnreadHeard) {
            Text(
                text = stringResource(id = R.string.heard_unread),
                modifier = Modifier.padding(0.dp, 12.dp),
                color = Palette.inkMid,
                fontSize = 14f.sp,
            )
        }
    }
}
