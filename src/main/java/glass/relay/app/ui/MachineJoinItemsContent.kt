/*
 * Lazy-list item content that looks up the MachineJoinRow at the given index and draws a
 * MachineJoinCard for it.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.computers.MachineJoinRow

internal class MachineJoinItemsContent(
    private val items: List<MachineJoinRow>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val machine = items[index]

        MachineJoinCard(machine = machine)
    }
}
