package glass.relay.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tracks each grid layout pass: remembers the item count while the grid sits at
 * its foot, and whether the next-to-last item is visible.
 */
internal class FootFlowCollector(
    private val density: Density,
    private val footFor: MutableIntState,
    private val newestInView: MutableState<Boolean>,
) : FlowCollector<LazyGridLayoutInfo> {
    override suspend fun emit(info: LazyGridLayoutInfo) {
        val total = info.totalItemsCount
        when {
            atFoot(info, density.density) -> footFor.intValue = total
            // Away from the foot with an unchanged count, the mark resets to -1; if items were
            // added, the old count stays.
            total == footFor.intValue -> footFor.intValue = -1
        }
        // Index total - 2 is the next-to-last item; with fewer than two items nothing matches, so
        // this is false.
        newestInView.value = info.visibleItemsInfo.any { it.index == info.totalItemsCount - 2 }
    }
}
