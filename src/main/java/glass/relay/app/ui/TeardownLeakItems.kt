/*
 * Draws the lazy-list row at a given index as a leak card. The item is cast to LoopCard.Leak and
 * drawn by a LeakCardBody inside CardBox, using the given locale. The parent card, run callback,
 * editing state and snapshot maps of answers, edits and faults are passed on unchanged, so all
 * rows read and write the same shared state.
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
import java.util.Locale

internal class ItemsIndexedItemContent6(
    private val items: List<Any?>,
    private val locale: Locale,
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
        // Only Leak entries may sit at this index, since any other type makes the cast throw
        // ClassCastException.
        val leak = items[index] as LoopCard.Leak
        CardBox {
            LeakCardBody(
                leak,
                locale,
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
