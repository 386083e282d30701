/*
 * Shows the end-of-list control that fetches the journal page before the pager's cursor and
 * appends the returned entries to the shared pager. A loading flag is set around the request.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.goals.GrowthJournalRow
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthWire

/**
 * The end-of-list button that loads the next journal page and appends it
 * to the pager.
 */
@Composable
internal fun LazyItemScope.GrowthEarlierItem(
    actions: GrowthActions,
    loadingMore: MutableState<Boolean>,
    pager: MutableState<GrowthPager<GrowthJournalRow>>,
) {
    val loading = loadingMore.value
    // The handler is remembered per actions instance and reads pager state only when clicked, so
    // it sees current values.
    val load = remember(actions) {
        {
            val before = pager.value.nextBefore
            // A null cursor means no earlier page, so a click does nothing.
            if (before != null) {
                loadingMore.value = true
                actions.run(
                    GrowthWire.journalList(before, pager.value.limit),
                ) { r ->
                    loadingMore.value = false
                    // Null entries are treated as an empty page.
                    pager.value = pager.value.next(r.entries.orEmpty())
                }
            }
        }
    }
    GrowthEarlier(loading, load)
}
