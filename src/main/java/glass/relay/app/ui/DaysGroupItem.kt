/*
 * Renders one lazy-list item: Content wraps a TeardownRowContent in a DaysGroup and passes it the
 * row, both callbacks and the two shared state holders given at construction.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopTeardownRow

/**
 * The lazy-list item that wraps [TeardownRowContent] in a [DaysGroup].
 */
internal class DaysGroupItem(
    private val row: LoopTeardownRow?,
    private val onOpenCard: (String) -> Unit,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val studying: MutableState<Boolean>,
    private val teardownFault: MutableState<LoopResult.Failure?>,
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy-list item
     * block.
     */
    @Composable fun LazyItemScope.Content() {
        DaysGroup {
            TeardownRowContent(row = row, onOpenCard = onOpenCard, onRun = onRun,
                studying = studying, teardownFault = teardownFault)()
        }
    }
}
