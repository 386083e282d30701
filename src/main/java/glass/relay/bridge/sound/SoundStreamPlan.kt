package glass.relay.bridge.sound

/**
 * Decides which byte range of a stream to ask for next.
 */
object SoundStreamPlan {
    /** How much we ask for in one go. */
    const val CHUNK_BYTES = 131_072L

    /** How many chunks to ask for ahead of the read position. */
    const val READ_AHEAD = 4

    /**
     * The next piece to fetch for "we need [needFrom] onward": the first gap
     * in have ∪ requested, limited to [CHUNK_BYTES]. null when the rest of
     * the stream is covered or the position is outside it.
     */
    internal fun nextWant(
        needFrom: Long,
        have: ByteRanges,
        requested: ByteRanges,
        total: Long,
    ): Pair<Long, Long>? {
        // An empty stream or a position outside 0 until total gives no want.
        if (total <= 0 || needFrom < 0 || needFrom >= total) return null
        val covered = have.union(requested)
        val gap = covered.firstGap(needFrom, total - needFrom) ?: return null
        // For example, a gap of 300000 bytes yields one request of 131072.
        return gap.first to minOf(gap.second, CHUNK_BYTES)
    }
}
