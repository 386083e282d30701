package glass.relay.bridge.goals

/** The usual-value baseline constants and the helpers built on them. */
object LoopScoring {
    /** Comparison history needed before a value is compared to its usual;
     *  below it the result is "calibrating". */
    const val USUAL_FLOOR = 7

    /** How far back the usual value looks, in days. */
    const val USUAL_DAYS = 30

    /** The minimum run length for a streak. */
    const val STREAK_FLOOR = 3

    /** The minimum run length for a courage streak. */
    const val COURAGE_STREAK_FLOOR = 2

    /** The verdict: today's value's rounded offset from the median of
     *  [before], and how many earlier values lie below it. Calibrating while
     *  [calibrating] is set or fewer than [USUAL_FLOOR] values came before.
     *
     *  On an even count the median is the mean of the two middle values. */
    fun usual(value: Double, before: List<Double>, calibrating: Boolean): LoopUsual {
        // Calibrating still reports how much history exists.
        if (calibrating || before.size < USUAL_FLOOR) {
            return LoopUsual.Calibrating(before.size)
        }
        val sorted = before.sorted()
        val mid = sorted.size / 2
        // With eight earlier values 1 to 8, the median is 4.5.
        val median = if (sorted.size % 2 == 0) (sorted[mid - 1] + sorted[mid]) / 2 else sorted[mid]
        // Both sides are rounded before subtracting. A value of 5.4 against a median of 4.5 gives
        // 5 − 5 = 0.
        val delta = (swiftRound(value) - swiftRound(median)).toInt()
        // Ties with today's value are not counted as below it.
        return LoopUsual.Compared(delta, before.count { it < value }, before.size)
    }

    /** Rounds half away from zero, like Swift's `rounded()`. */
    fun swiftRound(v: Double): Double =
        if (v < 0) -kotlin.math.floor(-v + 0.5) else kotlin.math.floor(v + 0.5)

    /** Runs of consecutive calendar days in an ascending day-series — a gap
     *  breaks the run. */
    fun runs(points: List<LoopScorePoint>): List<List<LoopScorePoint>> {
        val runs = mutableListOf<MutableList<LoopScorePoint>>()
        for (point in points) {
            // Only an exact next-day match extends a run. A repeated or out-of-order date starts a
            // new run.
            if (runs.lastOrNull()?.lastOrNull()?.let { LoopDate.plus(it.date, 1) } == point.date) {
                runs.last().add(point)
            } else {
                runs.add(mutableListOf(point))
            }
        }
        return runs
    }
}
