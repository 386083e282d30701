/*
 * Puts the income rows inside Rows, with one shared "through" subtitle.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceFormat
import glass.relay.bridge.finance.FinanceTax
import java.util.Locale

@Composable
internal fun TaxIncomeItem(tax: FinanceTax, locale: Locale) = Rows {
    // A null formatted incomeThrough day gives every row a null subtitle.
    TaxIncomeRows(tax, FinanceFormat.day(tax.incomeThrough, locale)?.let {
        stringResource(R.string.finance_through, it)
    }, locale)
}
