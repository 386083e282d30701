/*
 * Shows one revenue month as a lazy list item by placing RevenueMonthLines for it inside Rows.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceRevenueMonth
import java.util.Locale

@Composable
internal fun LazyItemScope.RevenueMonthItem(
    month: FinanceRevenueMonth,
    locale: Locale,
) {
    Rows { RevenueMonthLines(month, locale) }
}
