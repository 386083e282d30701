/*
 * Orders two AppEventStore.Segment values by ascending number; equal numbers compare as zero.
 */
package glass.relay.bridge.diagnostics

class AppEventStoreLoadLockedSortBy1<T> : Comparator<Any> {
    override fun compare(lhs: Any, rhs: Any): Int = compareValues((lhs as AppEventStore.Segment).number, (rhs as AppEventStore.Segment).number)
}
