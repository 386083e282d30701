package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import glass.relay.bridge.goals.LoopCard

/**
 * Row content for an indexed lazy list. No locale is taken here. Every row gets the same card,
 * state maps, callback and editing state.
 */
internal class ItemsIndexedItemContent9(
    private val items: List<Any?>,
    private val card: LoopCard,
    private val answered: SnapshotStateMap<*, *>,
    private val edits: SnapshotStateMap<*, *>,
    private val onRun: (Any?, Any?) -> Any?,
    private val faults: SnapshotStateMap<*, *>,
    private val editing: MutableState<*>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each element must be a LoopCard.FloorRisk. Any other element throws ClassCastException
        // during composition.
        val risk = items[index] as LoopCard.FloorRisk
        CardBox(
            TeardownCardContent10(
                risk,
                card,
                answered,
                edits,
                onRun,
                faults,
                editing,
            ),
        )
    }
}
