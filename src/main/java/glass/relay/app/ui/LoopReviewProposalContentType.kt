/*
 * Returns null for every proposal row; indexing items first still throws for an out-of-range
 * index.
 */
package glass.relay.app.ui

class LoopReviewProposalContentType(
    private val items: List<Any?>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
