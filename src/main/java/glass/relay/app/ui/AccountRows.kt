/*
 * Renders one row per trading account, in list order: each gets a divider chosen by its index, a
 * title, a dot-joined detail line and the account's value formatted in its own currency and the
 * given locale.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceMoney
import glass.relay.bridge.finance.FinanceTrading
import java.util.Locale

/** List rows for an [FinanceTrading] account snapshot: one row each. */
class AccountRows(private val trading: FinanceTrading, private val locale: Locale) {
    @Composable
    fun Content() {
        trading.accounts.forEachIndexed { index, account ->
            Divided(index)
            // An account with no title falls back to the generic localized account label.
            val title = account.title ?: stringResource(R.string.finance_account)
            // The institution is dropped when null or identical to the title, so it never repeats.
            // If every part is absent, the subtitle becomes null instead of an empty string.
            val detail = listOfNotNull(
                account.institution.takeIf { it != null && it != title },
                account.maskText,
                account.buyingPower?.let {
                    stringResource(R.string.finance_buying_power, FinanceMoney.amount(it, account.currency, locale))
                },
            ).joinToString(" · ").ifEmpty { null }
            LineRow(
                icon = Icons.Outlined.AccountBalance,
                title = title,
                subtitle = detail,
                value = FinanceMoney.amount(account.value, account.currency, locale),
            )
        }
    }
}
