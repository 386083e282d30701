/*
 * Draws one scorecard as a stack of LineRows. The portfolio return comes first, then a row for
 * each benchmark and each paper result, and last a row that sums up the answers. Every row after
 * the first gets a HorizontalDivider above it, so the Rows container around it shows a separated
 * list. All numbers, money, percents and dates are formatted with the given locale, and nothing is
 * remembered between recompositions.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoGraph
import androidx.compose.material.icons.outlined.Leaderboard
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceFormat
import glass.relay.bridge.finance.FinanceMoney
import glass.relay.bridge.finance.FinanceNumber
import glass.relay.bridge.finance.FinancePercent
import glass.relay.bridge.finance.FinanceScorecard
import java.util.Locale

/**
 * Portfolio return vs each benchmark, plus your own paper results and
 * the counts of your answers.
 */
@Composable
internal fun ScorecardDetails(scorecard: FinanceScorecard, locale: Locale) {
    // When dayOrInstant returns null, the portfolio row has no subtitle.
    val since = FinanceFormat.dayOrInstant(scorecard.since, locale)
    LineRow(
        icon = Icons.Outlined.Leaderboard,
        title = stringResource(R.string.finance_portfolio),
        subtitle = since?.let { stringResource(R.string.finance_since, it) },
        value = FinancePercent.signed(scorecard.portfolioReturn, locale),
    )
    scorecard.benchmarks.forEach { benchmark ->
        HorizontalDivider(color = Palette.line)
        // The symbol is shown as the subtitle only when benchmark.name is non-null; otherwise the
        // row has no subtitle.
        LineRow(
            icon = Icons.Outlined.AutoGraph,
            title = benchmark.title,
            subtitle = benchmark.symbol.takeIf { benchmark.name != null },
            value = FinancePercent.signed(benchmark.change, locale),
        )
    }
    // This is skipped when either you or paper is null. Each paper entry gets its own row with the
    // same title and subtitle, so the rows differ only in their signed amount and currency.
    scorecard.you?.paper?.forEach { paper ->
        HorizontalDivider(color = Palette.line)
        LineRow(
            icon = Icons.Outlined.Payments,
            title = stringResource(R.string.finance_you),
            subtitle = stringResource(R.string.finance_if_placed),
            value = FinanceMoney.signed(paper.result, paper.currency, locale),
        )
    }
    scorecard.you?.let { score ->
        val decisions = listOfNotNull(
            score.approved?.let {
                stringResource(R.string.finance_n_approved, FinanceNumber.whole(it, locale))
            },
            score.refused?.let {
                stringResource(R.string.finance_n_refused, FinanceNumber.whole(it, locale))
            },
        )
        // Only the counts that are present are kept and joined with a middle dot. For example,
        // approved = 3 with refused = null gives one entry and no separator, and if both are null
        // the divider and row are left out.
        if (decisions.isNotEmpty()) {
            HorizontalDivider(color = Palette.line)
            LineRow(
                icon = Icons.Outlined.ReceiptLong,
                title = stringResource(R.string.finance_your_answers),
                value = decisions.joinToString(" · "),
            )
        }
    }
}
