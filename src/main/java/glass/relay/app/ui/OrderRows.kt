/*
 * Turns each order receipt into a list row. The title is a buy or sell action, and the subtitle is
 * a dot-joined line of shares, price and rejection. The icon shows a rising or falling trend. A
 * state pill pairs the state's own pill value with the word from orderWord.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TrendingDown
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceNumber
import glass.relay.bridge.finance.FinanceOrderState
import glass.relay.bridge.finance.FinanceTrading
import java.util.Locale

/** List rows for [FinanceTrading] order receipts: the state pill sits in the chip slot. */
class OrderRows(
    private val trading: FinanceTrading,
    private val context: Context,
    private val locale: Locale,
) {
    @Composable
    fun Content() {
        trading.orders.forEachIndexed { index, order ->
            Divided(index)
            // isBuy is tested first, so an order flagged both ways reads as a buy; one flagged
            // neither shows only its symbol.
            val action = when {
                order.isBuy -> stringResource(R.string.finance_move_buy, order.symbol)
                order.isSell -> stringResource(R.string.finance_move_sell, order.symbol)
                else -> order.symbol
            }
            // A partial fill, destructured into filled and total, replaces the plain share count.
            // For example, 3 of 10 reads through finance_shares_of with both numbers formatted for
            // the locale.
            val line = order.partlyFilled?.let { (filled, total) ->
                stringResource(R.string.finance_shares_of, FinanceNumber.text(filled, 4, locale), FinanceNumber.text(total, 4, locale))
            } ?: shares(order.shares, context, locale)
            // The price appears, wrapped in the "at" string, only when priceText returns a value.
            // The result is null when shares, price and rejection are all absent.
            val detail = listOfNotNull(
                line,
                order.priceText(locale)?.let { stringResource(R.string.finance_at, it) },
                order.rejection,
            ).joinToString(" · ").ifEmpty { null }
            // Only sells get the falling icon; buys and unmarked orders both get the rising one.
            LineRow(
                icon = if (order.isSell) Icons.Outlined.TrendingDown else Icons.Outlined.TrendingUp,
                title = action,
                subtitle = detail,
                pill = order.state.pill to orderWord(order.state),
            )
        }
    }
}

/** The word for an order's state; an unknown state keeps its own word. */
@Composable
private fun orderWord(state: FinanceOrderState): String = when (state) {
    FinanceOrderState.Sent -> stringResource(R.string.finance_order_sent)
    FinanceOrderState.Partial -> stringResource(R.string.finance_partly_filled)
    FinanceOrderState.Filled -> stringResource(R.string.finance_filled)
    FinanceOrderState.Rejected -> stringResource(R.string.finance_rejected)
    FinanceOrderState.Cancelled -> stringResource(R.string.finance_cancelled)
    FinanceOrderState.Expired -> stringResource(R.string.finance_expired)
    is FinanceOrderState.Other -> state.word
}
