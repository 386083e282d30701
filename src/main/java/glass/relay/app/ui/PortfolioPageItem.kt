/*
 * Shows one portfolio as a lazy list item, handing the portfolio and locale to PortfolioRows
 * inside Rows.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceAIPortfolio
import java.util.Locale

@Composable
internal fun LazyItemScope.PortfolioPageItem(
    portfolio: FinanceAIPortfolio,
    locale: Locale,
) {
    Rows { PortfolioRows(portfolio, locale) }
}
