package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceTrading
import java.util.Locale

/** One [Rows] table listing every holding on the answer, in its order. */
class PositionItem(private val trading: FinanceTrading, private val context: Context, private val locale: Locale) {
    @Composable
    fun LazyItemScope.Content() {
        // PositionRows is rebuilt on each composition, and every holding shares this single table.
        Rows { PositionRows(trading, context, locale).Content() }
    }
}
