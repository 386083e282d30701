/*
 * Draws the actions page's rows by passing the finance action queue and page-opening callback to
 * actionsRows inside one Rows container.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceActions

/** The actions page's rows. */
class ActionsPageItem(
    private val queue: FinanceActions,
    private val open: (FinancePage) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Queue and callback are fixed at construction.
        Rows { actionsRows(queue, open) }
    }
}
