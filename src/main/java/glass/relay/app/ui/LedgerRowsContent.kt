/*
 * Lists the queue's ledger actions as tappable rows that open each action's page, with the outcome
 * text as subtitle.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import glass.relay.bridge.steer.ControlKind

@Composable
internal fun LedgerRowsContent(
    queue: glass.relay.bridge.finance.FinanceActions,
    onOpen: (FinancePage) -> Unit,
) {
    for ((index, action) in queue.ledger.withIndex()) {
        Divided(index)
        val displayState = action.displayState
        // A pill appears only when the display state has one, paired with actionWord's label for
        // that state; otherwise pill is null.
        LineRow(
            icon = actionGlyph(action),
            title = action.title,
            subtitle = outcomeText(action),
            pill = displayState.pill?.let { it to actionWord(displayState) },
            control = ControlKind.GO,
            thread = action.id,
            testTag = "finance.ledger.open",
            onClick = remember(onOpen, action) {
                {
                    onOpen(FinancePage.Action(action.id))
                }
            },
        )
    }
}
