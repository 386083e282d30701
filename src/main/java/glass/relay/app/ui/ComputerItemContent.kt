/*
 * Draws the computer at a list index as an unreached row.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.jobs.UnreachedComputer

private class ComputerItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if the item is not an UnreachedComputer.
        val computer = items[i] as UnreachedComputer
        UnreachedRow(computer)
    }
}
