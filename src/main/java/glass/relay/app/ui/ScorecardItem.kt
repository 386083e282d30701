package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceScorecard
import java.util.Locale

/** One `Rows` item of the scorecard list. */
@Composable
internal fun ScorecardItem(scorecard: FinanceScorecard, locale: Locale) =
    Rows { ScorecardDetails(scorecard, locale) }
