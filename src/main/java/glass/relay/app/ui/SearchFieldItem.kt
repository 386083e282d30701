/*
 * Search-field rows for a lazy list: one writes edits into a mutable string, the other passes each
 * edit to a callback as a copied query.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.life.StoreQuery

@Suppress("FunctionName")
@Composable
private fun LazyItemScope.SearchFieldItem(search: MutableState<String>) {
    // Each edit replaces the whole string held in search.
    SearchField(text = search.value, onText = { search.value = it })
}

/**
 * The search field.
 * Typing updates [StoreQuery.text].
 */
internal class SearchFieldItem(
    private val query: StoreQuery,
    private val onQuery: (StoreQuery) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SearchField(
            text = query.text,
            onText = { onQuery(query.copy(text = it)) }
        )
    }
}
