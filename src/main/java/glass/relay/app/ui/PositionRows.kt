/*
 * Renders one row per holding, in list order. Each row has a divider chosen by its index, the
 * holding's title, its share count as subtitle, and its worth formatted in the holding's own
 * currency.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceMoney
import glass.relay.bridge.finance.FinanceTrading
import java.util.Locale

/** List rows for an [FinanceTrading] position snapshot: each line's value is the holding's worth. */
class PositionRows(private val trading: FinanceTrading, private val context: Context, private val locale: Locale) {
    @Composable
    fun Content() {
        trading.positions.forEachIndexed { index, holding ->
            Divided(index)
            // The subtitle comes from the same shares helper that order rows use, so share counts
            // read alike in both tables.
            LineRow(
                icon = Icons.Outlined.PieChart,
                title = holding.title,
                subtitle = shares(holding.shares, context, locale),
                value = FinanceMoney.amount(holding.value, holding.currency, locale),
            )
        }
    }
}
