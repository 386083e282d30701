package glass.relay.bridge.day

/**
 * HOW LONG one archive opus runs: until its audio route changes, it has been fed
 * for 30 minutes, or the feed went quiet for 5 s.
 */
object ArchivePolicy {
    /**
     * 30 minutes is 1,800,000 ms.
     */
    const val LIMIT_MS = 30 * 60 * 1000L
    const val GAP_MS = 5 * 1000L

    /** `open` = the live file's facts (null when none is open); [nowMs] is the
     *  time of the incoming chunk. */
    fun verdict(open: Open?, route: ArchiveRoute, nowMs: Long): Verdict {
        // With no live file, the chunk always starts a new one.
        open ?: return Verdict.Open
        // Order sets the close reason: a route change wins over a gap, and a gap wins over the
        // 30-minute limit.
        return when {
            open.route != route -> Verdict.Rotate(GlassesArchive.CloseReason.Route)
            nowMs - open.lastChunkAt >= GAP_MS -> Verdict.Rotate(GlassesArchive.CloseReason.Gap)
            nowMs - open.openedAt >= LIMIT_MS -> Verdict.Rotate(GlassesArchive.CloseReason.Limit)
            else -> Verdict.Keep
        }
    }

    data class Open(val route: ArchiveRoute, val openedAt: Long, val lastChunkAt: Long)

    sealed class Verdict {
        data object Open : Verdict()
        data object Keep : Verdict()
        data class Rotate(val reason: GlassesArchive.CloseReason) : Verdict()
    }
}
