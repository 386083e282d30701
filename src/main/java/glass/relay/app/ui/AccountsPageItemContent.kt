/*
 * Draws one account catalog row in a full-width, clipped surface box and, for the final row only,
 * launches accountsPage8Effect with the session. The row is read from items, but the last-row
 * checks use catalog, so both lists are indexed with the same index.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.accounts.ConnectorCatalogRow

internal class AccountsPageItemContent(
    private val items: List<*>,
    private val catalog: List<*>,
    private val session: YourAISession,
    private val onAsked: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The `as` cast throws ClassCastException if the item at this index is not a
        // ConnectorCatalogRow.
        val row = items[index] as ConnectorCatalogRow
        // first is always false here; with a catalog of 3, only index 2 passes last = true and
        // also starts the effect below.
        val rounded = groupShape(first = false, last = index == catalog.lastIndex)
        Box(
            Modifier.fillMaxWidth().clip(rounded).background(Palette.surface),
            Alignment.TopStart,
        ) {
            CatalogLine(row, onAsked)
        }
        if (index == catalog.lastIndex) {
            val session = this.session
            val size = this.catalog.size

            // Restarts whenever the last row or the catalog size changes.
            LaunchedEffect(row.id.key, size) {
                accountsPage8Effect(session)
            }
        }
    }
}
