/*
 * Shows the state of a people search that has no hits to list: an empty-state item if the search
 * is done, otherwise a padded error message.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.people.PeopleResults

class PeopleResultsItem(private val results: PeopleResults) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A done search with nothing to list means nobody matched; a search that is not done is
        // shown as a failure.
        if (results.done) {
            scope.EmptyItem(Icons.Outlined.Search, R.string.people_nobody_matches)
        } else {
            Box(
                modifier = Modifier.padding(top = 24.dp),
            ) { Said(results.error ?: stringResource(R.string.people_search_failed), false) }
        }
    }
}
