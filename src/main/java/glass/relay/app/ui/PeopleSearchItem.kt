package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The search field row. Submitting hands the trimmed, non-blank query to [onSearch];
 * clearing the field, or changing it away from the asked query, calls [onClearSearch].
 */
internal class PeopleSearchItem(
    private val search: MutableState<String>,
    private val asked: MutableState<String?>,
    private val onClearSearch: () -> Unit,
    private val onSearch: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val s = search.value
        // Typing "ann " over an asked "ann" keeps the asked query, because the trimmed text still
        // matches it.
        val onChange = { q: String ->
            search.value = q
            val trimmed = q.trim()
            // A blank or different query drops the asked one; the same query again keeps it.
            if (asked.value != null && (trimmed.isEmpty() || trimmed != asked.value)) {
                asked.value = null
                onClearSearch()
            }
        }
        // A blank submit is ignored, so any earlier asked query stays set.
        val onSubmit = {
            val q = search.value.trim()
            if (q.isNotEmpty()) {
                asked.value = q
                onSearch(q)
            }
        }
        // Clearing always calls onClearSearch, even when nothing was asked.
        val onClear = {
            search.value = ""
            asked.value = null
            onClearSearch()
        }

        PeopleSearchField(
            query = s,
            onQueryChange = onChange,
            onSubmit = onSubmit,
            onClear = onClear,
        )
    }
}
