package glass.relay.bridge.goals

/** A picked time of day: hours 0–23 and minutes in steps of five.
 *
 *  [hours] null means no time has been picked yet. */
data class LoopSleepPick(
    val hours: Int? = null,
    val minutes: Int = 0,
) {
    /** Minutes can be picked once hours are. */
    val picksMinutes: Boolean get() = hours != null

    /** The picked time in minutes (hours×60+minutes), or null when no time is
     *  picked or either part lies outside the choices. */
    val total: Int?
        get() {
            val hours = this.hours ?: return null
            // A part outside the choices, such as minutes 7, gives null even when hours are
            // picked.
            if (hours !in HOUR_CHOICES || minutes !in MINUTE_CHOICES) return null
            // For example, 22:30 gives 1350.
            return hours * 60 + minutes
        }

    companion object {
        val HOUR_CHOICES = (0..23).toList()
        val MINUTE_CHOICES = (0 until 60 step 5).toList()
    }
}
