package glass.relay.bridge.goals

/** One day on a score's chart: the day, and that day's reading. */
data class LoopScorePoint(
    val date: String,
    val value: Double,
)
