package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.bridge.life.StoreCatalog
import glass.relay.bridge.life.StoreListing

/**
 * Content of one store list entry: the app row with its remembered callbacks,
 * followed by a divider unless the entry is the catalog's last app.
 */
@Composable
internal fun LazyItemScope.StoreItemContent(
    items: List<StoreListing>,
    index: Int,
    onInstall: (StoreListing) -> Unit,
    onOpenApp: (StoreListing) -> Unit,
    onRemove: (StoreListing) -> Unit,
    catalog: StoreCatalog
) {
    val app = items[index]
    // Keyed on callback and app, so each lambda keeps its identity across recompositions and is
    // rebuilt only when either key changes.
    val installFn: () -> Unit = remember(onInstall, app) { { onInstall(app) } }
    val openFn: () -> Unit = remember(onOpenApp, app) { { onOpenApp(app) } }
    val removeFn: () -> Unit = remember(onRemove, app) { { onRemove(app) } }
    StoreRow(app, installFn, openFn, removeFn)
    // The divider check compares against the catalog's last app, not `items`, and `last()` throws
    // when `catalog.apps` is empty.
    if (app.id != catalog.apps.last().id) {
        HorizontalDivider(color = Palette.line)
    }
}
