package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
@Composable
private fun LazyItemScope.SearchFieldItem(search: MutableState<String>) {
    // Each edit writes straight back into search, so every reader of search.value recomposes with
    // the new text.
    SearchField(search = search.value, onSearch = { search.value = it })
}
