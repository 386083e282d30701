/*
 * Lists each income entry of a tax record as one row, with its amount in the record's currency.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceMoney
import glass.relay.bridge.finance.FinanceTax
import java.util.Locale

@Composable
internal fun TaxIncomeRows(tax: FinanceTax, through: String?, locale: Locale) {
    // Each entry is destructured into source and amount, and Divided gets its index before the row
    // is drawn.
    tax.income.forEachIndexed { index, (source, amount) ->
        Divided(index)
        LineRow(
            icon = Icons.Outlined.Payments,
            title = incomeWord(source),
            // Unclassified income gets no cut-off date.
            subtitle = through.takeUnless { source == "unclassified" },
            value = FinanceMoney.amount(amount, tax.currency, locale),
        )
    }
}
