package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceTrading
import java.util.Locale

/** One [Rows] table listing every account on the answer, in its order. */
class AccountsItem(private val trading: FinanceTrading, private val locale: Locale) {
    @Composable
    fun LazyItemScope.Content() {
        // One AccountRows is built per composition, and all account rows share this single table.
        Rows { AccountRows(trading, locale).Content() }
    }
}
