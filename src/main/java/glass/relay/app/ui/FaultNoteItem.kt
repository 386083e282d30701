/*
 * Shows the held fault as an error-styled note, and draws nothing when sentence returns null for
 * it.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.finance.FinanceResult

@Composable
internal fun LazyItemScope.FaultNoteItem(
    fault: MutableState<FinanceResult?>,
) {
    sentence(fault.value)?.let {
        Note(
            text = it,
            fault = true,
        )
    }
}
