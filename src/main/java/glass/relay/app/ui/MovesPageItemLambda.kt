package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceMoves
import java.util.Locale

// One lazy item: the follow, portfolio, scorecard and brokerage lines in one column.
internal class MovesPageItemLambda(val moves: FinanceMoves, val locale: Locale, val open: (FinancePage) -> Unit, val followingDelegate: MutableState<Boolean>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Rows {
            // The item scope goes unused. The lines are built anew inside Rows on each
            // composition.
            MovesPageLinesLambda(moves, locale, open, followingDelegate).invoke()
        }
    }
}
