/*
 * Wraps the tax action rows as a lazy-list item, handing its tax, callbacks and the shared editing
 * and exporting flags unchanged to TaxesActionsRowsContent inside Rows.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceTax

internal class TaxesActionsItem(
    private val tax: FinanceTax,
    private val onOpen: (FinancePage) -> Unit,
    private val onExport: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Rows { TaxesActionsRowsContent(tax, onOpen, onExport, editing, exporting)() }
    }
}
