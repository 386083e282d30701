package glass.relay.bridge.day

/** The words used when describing a day. */
interface DayWords {
    fun from(clock: String): String

    val allDay: String

    val allDayLower: String

    fun joined(a: String, b: String): String

    fun notRecordedUntil(clock: String): String

    fun until(clock: String): String
}
