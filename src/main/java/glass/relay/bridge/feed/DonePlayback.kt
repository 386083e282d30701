package glass.relay.bridge.feed

import glass.relay.bridge.jobs.DoneFilm
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// The pacing and bookkeeping behind the film player.
object DonePlayback {
    /**
     * How long the player holds frame [index] before moving on, in seconds: the
     * recorded gap to the next frame divided by [speed], clamped between 0.04
     * and 1. Without a next offset (or with a bad speed or index) it holds 1.
     */
    fun hold(offsets: List<Long>, index: Int, speed: Int): Double {
        if (speed <= 0 || index < 0 || index + 1 >= offsets.size) return 1.0
        val gap = (offsets[index + 1] - offsets[index]).toDouble()
        // The gap is in milliseconds, so dividing by speed and then 1000 gives seconds. For
        // example, a 2000 ms gap at speed 8 holds 0.25 s, while a 100 ms gap would give 0.0125 and
        // is raised to 0.04.
        return min(1.0, max(0.04, gap / speed / 1000.0))
    }

    /**
     * The reel may move past [from] only once the next frame has arrived, or
     * is known to be lost, in which case it is skipped rather than waited for.
     */
    fun mayAdvance(from: Int, arrived: Set<Int>, lost: Set<Int>): Boolean {
        val next = from + 1
        return next in arrived || next in lost
    }

    /** The next rung of the speed ladder, cycling back to the first. */
    fun next(after: Int, speeds: List<Int>): Int {
        if (speeds.isEmpty()) return after
        // indexOf gives -1 for a speed not on the ladder, so an unknown speed moves to the first
        // rung. The last rung wraps to index 0.
        return speeds[(speeds.indexOf(after) + 1) % speeds.size]
    }

    /**
     * The time readout shown on the player: where frame [seq] sits on the
     * film's timeline (0 when there are no offsets), over the whole span the
     * film covers, e.g. "0:20 / 0:44".
     */
    fun clock(
        film: DoneFilm,
        seq: Int,
    ): String {
        // The upper bound is kept at 0 or more, because coerceIn(0, -1) would throw when there are
        // no offsets.
        val idx = seq.coerceIn(0, max(0, film.offsetsMs.size - 1))
        val nowSec = if (film.offsetsMs.isNotEmpty()) (film.offsetsMs[idx] / 1000.0).roundToInt() else 0
        return "${timecode(nowSec)} / ${timecode(film.coversS)}"
    }

    /** How long a job took, in the coarsest unit that fits. */
    sealed class Length {
        data class Seconds(val s: Int) : Length()

        data class Minutes(val m: Int) : Length()

        data class Hours(val h: Int, val m: Int) : Length()

        /** One second or less. */
        data object Moment : Length()
    }

    /** How long the work took, from its start and finish times in milliseconds. */
    fun length(
        started: Long,
        finished: Long,
    ): Length {
        // This rounds to the nearest whole second, and a finish before the start counts as 0.
        val total = max(0, (((finished - started) / 1000.0).roundToInt()))
        if (total < 60) {
            // A total of 0 or 1 second reads as a moment, so Seconds always holds 2 through 59.
            return if (total <= 1) Length.Moment else Length.Seconds(total)
        }
        // Minutes are rounded, not truncated: 89 s is 1 minute and 90 s is 2. 3570 s rounds to 60
        // minutes and so reads as Hours(1, 0).
        val minutes = (total / 60.0).roundToInt()
        return if (minutes < 60) Length.Minutes(minutes) else Length.Hours(minutes / 60, minutes % 60)
    }

    /**
     * Whether cached frame [index] is kept while the reel stands at [at]: the
     * last frame, the one just before [at], and [ahead] frames from [at] on.
     */
    fun keeps(
        index: Int,
        at: Int,
        frames: Int,
        ahead: Int,
    ): Boolean = index == frames - 1 || index >= at - 1 && index < at + ahead

    fun timecode(seconds: Int): String {
        // Negative input is shown as 0:00.
        val s = max(0, seconds)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) {
            String.format("%d:%02d:%02d", h, m, sec)
        } else {
            String.format("%d:%02d", m, sec)
        }
    }
}
