package glass.relay.bridge.jobs

/** Typed-rung shape only; [WorkAge.of] is the sole producer. */
sealed class WorkAge {
    data object JustNow : WorkAge()
    data class Minutes(val n: Int) : WorkAge()
    data class Hours(val n: Int) : WorkAge()
    data class Days(val n: Int) : WorkAge()

    companion object {
        /**
         * Compact age of a running job, measured from [sinceMs]. A non-positive [sinceMs] has no
         * anchor and answers null. Durations are floored; future instants and sub-60-second work
         * read as `JustNow`, never negative; the deepest rung floors everything at `Days`.
         */
        fun of(sinceMs: Long, nowMs: Long): WorkAge? {
            if (sinceMs <= 0) return null
            // Dividing as a double keeps a future sinceMs negative, so it falls under 60 and reads
            // as JustNow.
            val elapsedSeconds = (nowMs - sinceMs) / 1000.0
            if (elapsedSeconds < 60.0) return JustNow
            val minutes = (elapsedSeconds / 60).toInt()
            if (minutes < 60) return Minutes(minutes)
            val hours = minutes / 60
            if (hours < 24) return Hours(hours)
            // Example: 3,000 minutes is 50 hours, which floors to Days(2).
            return Days(hours / 24)
        }
    }
}
