/*
 * Draws one person row of a lazy list by index, wrapped in Divided, and starts a load-more effect
 * when that row is the last loaded person.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import glass.relay.bridge.people.PeopleList
import glass.relay.bridge.people.PersonRow

class PeopleItemContent(private val items: List<PersonRow>, private val list: PeopleList, private val onMore: () -> Unit,
    private val onPerson: (String) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Divided(PersonRowContent(row, onPerson))
        // Reaching the last loaded row asks for the next page.
        if (row.id == list.people.lastOrNull()?.id) {
            // Keyed on row.id, the effect runs once for the current last row and again only when a
            // new page changes which row is last; remember keeps one effect per onMore.
            LaunchedEffect(row.id, remember(onMore) { LoadMoreEffect(onMore) })
        }
    }
}
