/*
 * Orders Pair values by their Long first component ascending, ignoring the second.
 */
package glass.relay.bridge.diagnostics

class AppEventStoreWriteBuildsLockedSortedBy1<T> : Comparator<Any> {
    override fun compare(lhs: Any, rhs: Any): Int = compareValues((lhs as Pair<Long, *>).first, (rhs as Pair<Long, *>).first)
}
