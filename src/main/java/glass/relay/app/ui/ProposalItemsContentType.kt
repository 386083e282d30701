/*
 * Gives a lazy-list content type for an index by passing the ConnectorProposalRow at that index to
 * contentType.
 */
package glass.relay.app.ui

import glass.relay.bridge.accounts.ConnectorProposalRow

private class ProposalItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<ConnectorProposalRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
