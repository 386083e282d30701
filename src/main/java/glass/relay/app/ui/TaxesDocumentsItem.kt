/*
 * Wraps the tax documents list as a lazy-list item, passing the tax, the locale for dates and the
 * shared adding state to TaxesDocumentsRowsContent inside Rows.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceTax
import glass.relay.bridge.finance.FinanceTaxUpload
import java.util.Locale

internal class TaxesDocumentsItem(
    private val tax: FinanceTax,
    private val locale: Locale,
    private val adding: MutableState<FinanceTaxUpload?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Rows { TaxesDocumentsRowsContent(tax, locale, adding)() }
    }
}
