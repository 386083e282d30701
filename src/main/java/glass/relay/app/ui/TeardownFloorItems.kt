/*
 * Draws the lazy-list row at a given index as a floor-risk card. The item is cast to
 * LoopCard.FloorRisk and drawn by a TeardownRiskContent inside CardBox. The parent card, run
 * callback, editing state and snapshot maps of answers, edits and faults are passed on unchanged,
 * so all rows read and write the same shared state.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import glass.relay.bridge.goals.LoopCard
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult

internal class ItemsIndexedItemContent9(
    private val items: List<Any?>,
    private val card: LoopCard,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val edits: SnapshotStateMap<String, String>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val faults: SnapshotStateMap<String, LoopResult.Failure>,
    private val editing: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Only FloorRisk entries may sit at this index, since any other type makes the cast throw
        // ClassCastException.
        val risk = items[index] as LoopCard.FloorRisk
        CardBox {
            TeardownRiskContent(
                risk,
                card,
                answered,
                edits,
                onRun,
                faults,
                editing,
            )()
        }
    }
}
