package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import glass.relay.app.yourai.YourAISession

/**
 * The search box above the accounts list; searching browses the session
 * with the current query.
 */
internal class AccountsSearchItem(
    private val query: MutableState<String>,
    private val session: YourAISession,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading the query state here makes this item recompose with the new text on every edit.
        val text by query
        // The search reads query.value at the moment it fires, not the text captured at
        // composition.
        AccountsSearchField(
            text,
            onChange = { query.value = it },
            onSearch = { session.browse(query.value) },
        )
    }
}
