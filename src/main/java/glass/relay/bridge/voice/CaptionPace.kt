/*
 * Schedules when each word of a live caption is shown, based on when it arrived. saw records
 * arrivals, and quiet and cut record only their first time. times turns arrivals into display
 * times, and shown counts those times against a clock. Once cut is set, saw has no effect.
 */
package glass.relay.bridge.voice

class CaptionPace {
    val arrivals: MutableList<Double> = mutableListOf()
    var quietSince: Double? = null
        private set
    var cutAt: Double? = null
        private set

    fun saw(count: Int, at: Double) {
        if (cutAt != null) return
        // Words dropped from the end are removed, and new words take the current time. Words seen
        // earlier keep their first arrival time.
        while (arrivals.size > count) arrivals.removeAt(arrivals.size - 1)
        while (arrivals.size < count) {
            arrivals.add(at)
        }
    }

    fun quiet(at: Double) {
        if (quietSince == null) quietSince = at
    }

    fun cut(at: Double) {
        if (cutAt == null) cutAt = at
    }

    // Display time of each word: a steady pace that speeds up when words pile up
    val times: List<Double>
        get() {
            val out = ArrayList<Double>(arrivals.size)
            var cursor = 0
            for ((index, said) in arrivals.withIndex()) {
                val previous = out.lastOrNull()
                if (previous == null) {
                    out.add(said)
                    continue
                }
                // Counts words that arrived by the previous display time; display times never
                // decrease, so the cursor only moves forward.
                while (cursor < arrivals.size && arrivals[cursor] <= previous) cursor++
                val backlog = maxOf(0, cursor - index - SLACK)
                // With arrivals 0, 0, 0 the gaps are 1/3 s. Each word of backlog beyond SLACK adds
                // 0.25 words per second, up to FASTEST.
                val rate = minOf(FASTEST, backlog * 0.25 + WORDS_PER_SECOND)
                var schedule = previous + 1 / rate
                // After a pause, the remaining words are shown no later than 0.1 s after the later
                // of the previous word and the pause.
                quietSince?.let { quiet -> if (schedule > quiet) schedule = minOf(schedule, maxOf(previous, quiet) + 0.1) }
                out.add(maxOf(said, schedule))
            }
            return out
        }

    fun shown(at: Double): Int {
        val until = minOf(at, cutAt ?: Double.POSITIVE_INFINITY)
        return times.takeWhile { it <= until }.count()
    }

    fun copy(): CaptionPace =
        CaptionPace().also {
            it.arrivals.addAll(arrivals)
            it.quietSince = quietSince
            it.cutAt = cutAt
        }

    companion object {
        const val WORDS_PER_SECOND = 3.0
        const val FASTEST = 6.0
        const val SLACK = 6
        const val CATCH_UP = 10.0
    }
}
