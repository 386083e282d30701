/*
 * Gives a lazy-list content type for an index by passing the MachineJoinRow at that index to
 * contentType.
 */
package glass.relay.app.ui

import glass.relay.bridge.computers.MachineJoinRow

private class MachineJoinItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<MachineJoinRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
