/*
 * Lists recent revenue transactions, one row per entry, with the amount formatted for the given
 * locale. Each row's subtitle is built from the day and a detail string.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceFormat
import glass.relay.bridge.finance.FinanceRevenueTransaction
import java.util.Locale

/** Recent revenue transactions. */
internal class RevenueTransactionsItem(
  private val recent: List<FinanceRevenueTransaction>,
  private val locale: Locale,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) = Rows {
    recent.forEachIndexed { i, txn ->
      Divided(i)
      val kind = stringResource(if (txn.isRefund) R.string.finance_refund else R.string.finance_sale)
      val fee = txn.feeText(locale)?.let { stringResource(R.string.finance_fee, it) }
      val payout = stringResource(
        if (txn.payout == null) R.string.finance_not_paid_out else R.string.finance_paid_out,
      )
      // The detail is the kind text, then the fee, then the payout text, joined by middle dots.
      // The fee drops out when feeText gives null, so a fee-less refund shows only the refund and
      // payout texts.
      val detail = listOfNotNull(kind, fee, payout).joinToString(" \u00b7 ")
      // When processor is null, the title falls back to the sale text. listOfNotNull also drops a
      // null day, so the subtitle is then just the detail.
      LineRow(
        icon = Icons.Outlined.Storefront,
        title = txn.processor ?: stringResource(R.string.finance_sale),
        subtitle = listOfNotNull(FinanceFormat.day(txn.date, locale), detail)
          .joinToString(" \u00b7 "),
        value = txn.amountText(locale),
      )
    }
  }
}
