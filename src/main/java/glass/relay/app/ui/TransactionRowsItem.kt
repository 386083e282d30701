package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.finance.FinanceState
import glass.relay.bridge.finance.FinanceTransaction
import glass.relay.bridge.finance.FinanceTransactionList
import java.util.Locale

/**
 * The loaded transactions in one group.
 *
 * Composing the last row starts loading the next page, keyed on that row's id
 * and the row count; a working line follows while a load is running.
 *
 * @param fault the current list fault.
 */
class TransactionRowsItem(
    private val list: MutableState<FinanceTransactionList>,
    private val financeState: FinanceState,
    private val locale: Locale,
    private val actions: FinanceActions,
    private val editing: MutableState<FinanceTransaction?>,
    private val loading: MutableState<Boolean>,
    private val generation: MutableIntState,
    private val fault: MutableState<FinanceResult?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        TxGroup {
            val rows = list.value.rows
            rows.forEachIndexed { index, transaction ->
                if (index > 0) HorizontalDivider(color = Palette.line)
                val onClick = remember(transaction) { { editing.value = transaction } }
                TransactionRow(transaction, financeState, locale, onClick)
                // Only the row matching the last id starts a load; with no rows the loop never
                // runs, so last() is never called on an empty list.
                if (transaction.id == list.value.rows.last().id) {
                    // Keyed on last id and count, the effect reruns only after the rows change,
                    // not on every recomposition of the same last row.
                    LaunchedEffect(transaction.id, list.value.rows.size) {
                        loadMore(actions, loading, list, generation, fault)
                    }
                }
            }
            if (loading.value) {
                // The divider separates the working line from rows only when rows exist.
                if (list.value.rows.isNotEmpty()) HorizontalDivider(color = Palette.line)
                WorkingLine(R.string.finance_tx_loading)
            }
        }
    }
}
