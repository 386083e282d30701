/*
 * Shows a Note for the current fault when sentence returns text for it, and shows nothing
 * otherwise.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceResult

internal class TaxesFaultItem(
    private val fault: MutableState<FinanceResult?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        sentence(fault.value)?.let { Note(it, true) }
    }
}
