package glass.relay.bridge.day

/** Words the calendar needs for its labels. */
interface CalendarWords : DayWords {
    fun color(color: CalendarColor): String
    /**
     * Here color is already a plain string rather than a CalendarColor.
     */
    fun plan(title: String, color: String, clock: String, recorded: Boolean): String
    fun moment(title: String, color: String, clock: String): String
}
