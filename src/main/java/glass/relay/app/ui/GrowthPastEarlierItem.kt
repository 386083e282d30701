/*
 * Shows the earlier-goals control for a past-goals list and, on press, fetches the next page
 * through actions, sharing the loading flag and pager state with the rest of the list.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthPastGoal
import glass.relay.bridge.goals.GrowthWire

/** Earlier row. */
internal class GrowthPastEarlierItem(
    private val actions: GrowthActions,
    private val loadingMore: MutableState<Boolean>,
    private val pager: MutableState<GrowthPager<GrowthPastGoal>>,
) {

    /** Body. */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GrowthEarlier(loadingMore.value) {
            loadPastGoals(actions, pager, loadingMore)
        }
    }

    /**
     * Loads the next page of past goals.
     */
    private fun loadPastGoals(
        actions: GrowthActions,
        pager: MutableState<GrowthPager<GrowthPastGoal>>,
        loadingMore: MutableState<Boolean>,
    ) {
        // With no nextBefore cursor the press does nothing, and the loading flag is left
        // unchanged.
        val nextBefore = pager.value.nextBefore ?: return
        loadingMore.value = true
        actions.run(
            GrowthWire.goalsPast(nextBefore, pager.value.limit),
        ) { r ->
            loadingMore.value = false
            // A null pastGoals in the reply is passed on as an empty list.
            pager.value = pager.value.next(r.pastGoals ?: emptyList())
        }
    }

}
