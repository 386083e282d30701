package glass.relay.bridge.goals

/** The trailing window a score poll covers; [days] is its length in days. */
enum class LoopScoreWindow(val days: Int) {
    /**
     * Month and Quarter are fixed day counts, not calendar months.
     */
    Week(7),
    Month(30),
    Quarter(90);
}
