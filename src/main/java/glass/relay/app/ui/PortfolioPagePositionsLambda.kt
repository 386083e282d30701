/*
 * Lists each portfolio position as a row with its weight as a locale-formatted percent, then adds
 * a cash row when cashWeight is set. Divided gets the running row index before each row.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceAIPortfolio
import glass.relay.bridge.finance.FinancePercent
import java.util.Locale

// Each position with its weight, then the cash weight when there is one.
internal class PortfolioPagePositionsLambda(val portfolio: FinanceAIPortfolio, val locale: Locale) {
    @Composable
    operator fun invoke() {
        portfolio.positions.forEachIndexed { i, p ->
            Divided(i)
            // The title falls back from symbol to name to empty text. The name becomes the
            // subtitle only when a symbol took the title, so it never shows twice.
            LineRow(
                icon = Icons.Outlined.PieChart,
                title = p.symbol ?: p.name ?: "",
                subtitle = if (p.symbol != null) p.name else null,
                value = FinancePercent.text(p.weight, locale),
            )
        }
        // The cash row continues the count: with three positions, indices run 0 to 2, and cash
        // gets 3.
        portfolio.cashWeight?.let { w ->
            Divided(portfolio.positions.size)
            LineRow(
                icon = Icons.Outlined.PieChart,
                title = stringResource(R.string.finance_cash),
                value = FinancePercent.text(w, locale),
            )
        }
    }
}
