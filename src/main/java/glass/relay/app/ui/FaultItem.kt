package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceResult

/**
 * The category sheet's fault line.
 *
 * @param result the fault's typed result.
 */
class FaultItem(private val result: FinanceResult) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Drawn from the typed result alone; the item scope is not read.
        sentence(result)?.let { FaultLine(it) }
    }
}
