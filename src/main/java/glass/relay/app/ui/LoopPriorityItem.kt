/*
 * Holds a priority string and, when invoked, renders it through PriorityRow.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable

/** Row showing the priority. */
private class LoopPriorityItem(private val priority: String) {
    @Composable
    operator fun invoke() {
        PriorityRow(priority)
    }
}
