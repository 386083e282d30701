/*
 * Shows one note from the finance_as_of string resource, with asOf filled in as its argument. The
 * lazy item scope is not used.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

// Notes how old the portfolio figures are.
internal class PortfolioPageAsOfLambda(val asOf: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Note(stringResource(R.string.finance_as_of, asOf))
    }
}
