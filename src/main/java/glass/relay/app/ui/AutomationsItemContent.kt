/*
 * Renders one automation row of a lazy list with a divider below it, and marks the row pending
 * while its id is listed in state.automationsBusy.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import glass.relay.bridge.life.AutomationRow
import glass.relay.bridge.life.LifeSession

// Draws one automation row followed by a divider.
private class AutomationsItemContent(
    private val items: List<AutomationRow>,
    private val state: LifeSession.State,
    private val onToggle: (AutomationRow) -> Unit,
    private val onOpenCard: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val busy = state.automationsBusy.contains(row.id)
        // A busy row is shown as pending, and onToggle is wrapped so that the callback receives
        // this row.
        AutomationRowView(
            row = row,
            pending = busy,
            onToggle = { onToggle(row) },
            onOpenCard = onOpenCard,
        )
        // The divider is drawn after every row, the last one included.
        HorizontalDivider(color = Palette.line)
    }
}
