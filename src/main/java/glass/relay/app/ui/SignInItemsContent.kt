/*
 * Lazy-list item content that looks up the ConnectorSignInRow at the given index and draws a
 * SignInCard for it.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.accounts.ConnectorSignInRow

internal class SignInItemsContent(
    private val items: List<ConnectorSignInRow>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val row = items[index]

        SignInCard(row = row)
    }
}
