/*
 * Shows the current goals fault as a note, reading the shared fault state on each composition.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceResult

class GoalsFaultItem(
    private val fault: MutableState<FinanceResult?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Draws nothing when sentence returns null; the fault value passed in may itself be null.
        sentence(fault.value)?.let { Note(it, true) }
    }
}
