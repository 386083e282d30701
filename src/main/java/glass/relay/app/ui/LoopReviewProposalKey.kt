/*
 * Turns a two-argument key function into a key lookup by index, passing each row's item along.
 */
package glass.relay.app.ui

class LoopReviewProposalKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
