/*
 * Describes when the loop runs as one of four schedules, each of which must supply a time string.
 */
package glass.relay.bridge.goals

/**
 * When the loop runs.
 */
sealed class LoopWhen {
    abstract val time: String

    data class EveryDay(override val time: String) : LoopWhen()
    data class Weekdays(override val time: String) : LoopWhen()
    data class Weekends(override val time: String) : LoopWhen()
    /**
     * The only schedule that names its own days, keeping them as a single string alongside the
     * time.
     */
    data class Days(val days: String, override val time: String) : LoopWhen()
}
