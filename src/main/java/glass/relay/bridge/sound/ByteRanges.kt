package glass.relay.bridge.sound

/** A set of byte ranges. Pure value type; immutable. */
internal class ByteRanges private constructor(private val spans: List<LongRange>) {

    constructor() : this(emptyList())

    /** Adds `offset ..< offset + length`, merging spans that touch. */
    fun inserting(offset: Long, length: Long): ByteRanges {
        if (length <= 0) return this
        return ByteRanges(merge(spans + listOf(offset..<(offset + length))))
    }

    /** Unions with another set. */
    fun union(other: ByteRanges): ByteRanges = ByteRanges(merge(spans + other.spans))

    /** Removes `offset ..< offset + length` from the set — the inverse of
     *  inserting. Spans crossing an edge are trimmed; a contained hole
     *  splits its span. */
    fun removing(offset: Long, length: Long): ByteRanges {
        if (length <= 0) return this
        val cut = offset..<(offset + length)
        val kept = mutableListOf<LongRange>()
        for (span in spans) {
            if (span.last < cut.first || span.first > cut.last) {
                kept.add(span) // disjoint spans stay whole
                continue
            }
            // LongRange is inclusive, so cut.last is offset + length - 1. Removing 3..<5 from
            // 0..<10 keeps 0..<3 and 5..<10.
            if (span.first < cut.first) kept.add(span.first..<cut.first)
            if (span.last > cut.last) kept.add((cut.last + 1)..span.last)
        }
        // Trimmed pieces keep the sorted order, so no re-merge is needed.
        return ByteRanges(kept)
    }

    fun contains(offset: Long, length: Long): Boolean {
        // An empty request counts as held.
        if (length <= 0) return true
        val end = offset + length - 1 // inclusive
        return spans.any { it.first <= offset && it.last >= end }
    }

    /** How many bytes are held from `offset` to the end of the span that
     *  contains it; 0 when `offset` is not held. */
    fun runFrom(offset: Long): Long =
        spans.firstOrNull { it.last >= offset && it.first <= offset }
            ?.let { it.last + 1 - offset } ?: 0

    /** First hole in `offset ..< offset + length`, as start and length;
     *  null when there is none. */
    fun firstGap(offset: Long, length: Long): Pair<Long, Long>? {
        if (length <= 0) return null
        var cursor = offset
        val end = offset + length // exclusive
        for (span in spans) {
            // Sorted order lets spans wholly before the cursor be skipped.
            if (span.last < cursor) continue
            // The hole ends at the next span or at the window end. With spans 0..<4 and 8..<10,
            // firstGap(2, 10) gives 4 to 4.
            if (span.first > cursor) return cursor to (minOf(span.first, end) - cursor)
            cursor = span.last + 1
            if (cursor >= end) return null
        }
        return if (cursor < end) cursor to (end - cursor) else null
    }

    val isEmpty: Boolean get() = spans.isEmpty()

    override fun equals(other: Any?) = other is ByteRanges && other.spans == spans
    override fun hashCode() = spans.hashCode()
    override fun toString(): String = spans.joinToString(prefix = "[", postfix = "]") {
        "${it.first}..<${it.last + 1}"
    }

    private companion object {
        /** Sorts by start; spans that overlap or touch become one span. */
        fun merge(all: List<LongRange>): List<LongRange> {
            // The + 1 below joins touching spans, so 0..<4 and 4..<8 become 0..<8.
            val sorted = all.filter { !it.isEmpty() }.sortedBy { it.first }
            val out = mutableListOf<LongRange>()
            for (span in sorted) {
                val last = out.lastOrNull()
                if (last != null && span.first <= last.last + 1) {
                    out[out.size - 1] = last.first..maxOf(last.last, span.last)
                } else {
                    out.add(span)
                }
            }
            return out
        }
    }
}
