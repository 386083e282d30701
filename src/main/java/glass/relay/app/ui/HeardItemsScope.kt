/*
 * Wraps HeardItemsContent in a DaysGroup for use inside a lazy list item, forwarding the heard
 * list, loop state, both callbacks and both state holders unchanged.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopHeard
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopState

internal class HeardItemsScope(
    private val heardItems: List<LoopHeard>,
    private val loop: LoopState,
    private val onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    private val onAsk: () -> Unit,
    private val dismissing: MutableState<Set<String>>,
    private val heardFaults: MutableState<Map<String, LoopResult.Failure>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The content object is built fresh on each composition, and dismissing and heardFaults
        // persist only because they are MutableState objects owned by the caller.
        DaysGroup(
            content = {
                HeardItemsContent(
                    heardItems,
                    loop,
                    onRun,
                    onAsk,
                    dismissing,
                    heardFaults
                )()
            },
        )
    }
}
