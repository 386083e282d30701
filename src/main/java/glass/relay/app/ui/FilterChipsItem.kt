/*
 * Draws one horizontally scrolling row of store filter chips: All, Installed, then one chip per
 * catalog category. Each chip works out whether it is selected from the current query alone. A
 * click passes a copy of the query, with category and installedOnly changed, to onQuery. The class
 * keeps no state of its own, so a chip's selected look only changes once the caller sends back a
 * new query.
 */
package glass.relay.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.life.StoreCatalog
import glass.relay.bridge.life.StoreQuery
import glass.relay.bridge.steer.ControlKind

/**
 * The filter chips — All, Installed, and one per category.
 * All on a single row (wrapped in a horizontal scroll).
 */
internal class FilterChipsItem(
    private val query: StoreQuery,
    private val onQuery: (StoreQuery) -> Unit,
    private val catalog: StoreCatalog?
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selected only when both filters are off. A click clears both filters, and copy keeps
            // every other query field.
            Chip(
                label = stringResource(R.string.store_all),
                selected = query.category.isEmpty() && !query.installedOnly,
                tag = "store.filter.all",
                kind = ControlKind.SET,
                onClick = { onQuery(query.copy(category = "", installedOnly = false)) }
            )
            // A click also clears category. A query built by these chips therefore never has
            // Installed and a category set at once.
            Chip(
                label = stringResource(R.string.store_installed),
                selected = query.installedOnly,
                tag = "store.filter.installed",
                kind = ControlKind.SET,
                onClick = { onQuery(query.copy(category = "", installedOnly = true)) }
            )
            // A null catalog shows only All and Installed. All category chips share one tag and
            // differ by subtitle, which is cat.id. For example, with category "x" and
            // installedOnly false, only the chip whose id is "x" is selected.
            catalog?.categories.orEmpty().forEach { cat ->
                Chip(
                    label = cat.title,
                    selected = query.category == cat.id && !query.installedOnly,
                    tag = "store.filter.category",
                    kind = ControlKind.SET,
                    subtitle = cat.id,
                    onClick = { onQuery(query.copy(category = cat.id, installedOnly = false)) }
                )
            }
        }
    }
}
