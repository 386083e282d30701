/*
 * Renders one row reporting the unmatched count n.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceNumber
import java.util.Locale

@Composable
internal fun UnmatchedLine(
    n: Int,
    locale: Locale,
) {
    // Only n == 1 uses the singular string, which carries no number. Counts of 0, 2 and above use
    // the plural string, with n formatted by FinanceNumber.whole.
    LineRow(
        icon = Icons.Outlined.AccountBalance,
        title = if (n == 1) stringResource(R.string.finance_unmatched_one)
        else stringResource(R.string.finance_unmatched, FinanceNumber.whole(n, locale)),
    )
}
