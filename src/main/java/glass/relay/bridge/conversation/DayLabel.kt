package glass.relay.bridge.conversation

import java.time.LocalDate

/** The day a conversation divider names: today, yesterday, or a date. */
sealed class DayLabel {
    data object Today : DayLabel()
    data object Yesterday : DayLabel()

    /**
     * sameYear is stored when the label is made and is not recomputed from date.
     */
    data class Date(val date: LocalDate, val sameYear: Boolean) : DayLabel()
}
