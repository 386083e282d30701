/*
 * Draws the search hit at a lazy-list index inside Divided.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.people.PeopleResults

class HitItemContent(
    private val items: List<PeopleResults.Hit>,
    private val onPerson: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            val hit = items[index]
            // SearchHitContent is built, then invoked at once to emit the row.
            Divided { SearchHitContent(hit, onPerson)() }
        }
    }
}
