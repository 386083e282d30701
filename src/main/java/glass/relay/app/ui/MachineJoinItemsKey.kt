/*
 * Gives a lazy-list key for an index by applying key to the MachineJoinRow at that index.
 */
package glass.relay.app.ui

import glass.relay.bridge.computers.MachineJoinRow

private class MachineJoinItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<MachineJoinRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
