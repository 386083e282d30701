package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material.icons.outlined.Leaderboard
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceFollow
import glass.relay.bridge.finance.FinanceMoney
import glass.relay.bridge.finance.FinanceMoves
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

// The follow line, then the portfolio and scorecard lines when present, then the
// brokerage line.
internal class MovesPageLinesLambda(val moves: FinanceMoves, val locale: Locale, val open: (FinancePage) -> Unit, val followingDelegate: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val follow = moves.follow

        // The account and broker the follow goes to, and the amount per move; when
        // there is no amount, the value reads as not set.
        val faAmount = follow?.amount
        // The place is shown only when an amount is set. Account and broker word are joined with "
        // · ", and an empty join becomes null so no blank place shows.
        val faPlace = follow?.let { f ->
            if (faAmount != null) listOfNotNull(f.account, brokerWord(f.broker))
                .joinToString(" · ").ifEmpty { null }
            else null
        }
        // This is null when there is no follow or no amount, and then the not-set text is shown.
        val faValue = follow?.let { f -> faAmount?.let { FinanceMoney.amount(it, f.currency, locale) } }
        LineRow(Icons.Outlined.Payments, stringResource(R.string.finance_follow_with),
            subtitle = faPlace, value = faValue ?: stringResource(R.string.finance_not_set),
            control = ControlKind.GO, testTag = "finance.moves.follow_with",
            onClick = remember { { followingDelegate.value = true } })

        // The portfolio line, only when there is a portfolio.
        if (moves.portfolio != null) {
            HorizontalDivider(color = Palette.line)
            LineRow(Icons.Outlined.PieChart, stringResource(R.string.finance_portfolio),
                control = ControlKind.GO, testTag = "finance.portfolio",
                onClick = remember(open) { { open(FinancePage.Portfolio) } })
        }
        // The scorecard line, only when there is a scorecard.
        if (moves.scorecard != null) {
            HorizontalDivider(color = Palette.line)
            LineRow(Icons.Outlined.Leaderboard, stringResource(R.string.finance_scorecard),
                control = ControlKind.GO, testTag = "finance.scorecard",
                onClick = remember(open) { { open(FinancePage.Scorecard) } })
        }

        // The brokerage line, marked connected when the follow goes through SnapTrade.
        HorizontalDivider(color = Palette.line)
        LineRow(Icons.Outlined.CandlestickChart, stringResource(R.string.finance_brokerage),
            pill = moves.follow?.takeIf { it.broker == FinanceFollow.Broker.SnapTrade }
                ?.let { FinanceStatePill.On to stringResource(R.string.finance_connected) },
            control = ControlKind.GO, testTag = "finance.brokerage",
            onClick = remember(open) { { open(FinancePage.Trading) } })
    }
}
