/*
 * Draws each locale-formatted line of a revenue month as a LineRow, with its glyph and label
 * chosen per row.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceRevenueMonth
import java.util.Locale

@Composable
internal fun RevenueMonthLines(
    month: FinanceRevenueMonth,
    locale: Locale,
) {
    month.lines(locale).forEachIndexed { i, (row, amount) ->
        Divided(i)
        LineRow(revenueGlyph(row), revenueRow(row), null, amount)
    }
}
