/*
 * Places the past-goal rows inside a group block of a lazy list item, passing them the pager state
 * the item was built with.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthPastGoal

/** Past group. */
internal class GrowthPastGroupItem(
    private val pager: MutableState<GrowthPager<GrowthPastGoal>>,
) {

    /** Body. */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GrowthGroup { GrowthPastRows(pager) }
    }

}
