package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceTrading
import java.util.Locale

/** One [Rows] table listing every order receipt on the answer, in its order. */
class OrderItem(private val trading: FinanceTrading, private val context: Context, private val locale: Locale) {
    @Composable
    fun LazyItemScope.Content() {
        // OrderRows is rebuilt on each composition, and every receipt shares this single table.
        Rows { OrderRows(trading, context, locale).Content() }
    }
}
