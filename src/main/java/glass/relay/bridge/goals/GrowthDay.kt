package glass.relay.bridge.goals

import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * One calendar date off the wire, and how to say it.
 *
 * The year is written only when a bare date could be read as another year — judged by the
 * calendar year, never by how far behind today the date sits.
 *
 * Everything here is a pure function of the strings it is given: the device day arrives as an
 * argument.
 */
object GrowthDay {
    /** What a wire day refers to. */
    sealed class Said {
        /** The day is the given today. */
        data object Today : Said()

        /** The day is the one before the given today. */
        data object LastNight : Said()

        /** Any other day. [withYear] only when a bare date would be ambiguous. */
        data class On(val date: LocalDate, val withYear: Boolean) : Said()
    }

    /** The date the wire writes, or null when what arrived is not one. */
    fun date(wire: String): LocalDate? = try {
        LocalDate.parse(wire)
    } catch (e: DateTimeParseException) {
        null
    }

    /** The day named plainly, with the year only when leaving it out would make the date ambiguous. */
    fun entry(wire: String, today: String): Said.On? {
        val date = date(wire) ?: return null
        val current = date(today)
        // An unreadable today makes the year always written.
        return Said.On(date, withYear = current == null || current.year != date.year)
    }

    /**
     * The same day named the way the latest thing learned about is named: today and last night each
     * get their word, every other day is named as [entry] names it.
     */
    fun latest(wire: String, today: String): Said? {
        val date = date(wire) ?: return null
        // Compared as text before today is parsed, so an unreadable today still yields Today when
        // the strings are identical.
        if (wire == today) return Said.Today
        val current = date(today)
        // With no readable today, neither last night nor the year can be judged, so the year is
        // always written.
        if (current == null) return Said.On(date, withYear = true)
        // This crosses year ends: wire 2024-12-31 with today 2025-01-01 is LastNight.
        if (date == current.minusDays(1)) return Said.LastNight
        // Wire 2024-12-31 with today 2025-01-02 keeps its year, though it is only two days back.
        return Said.On(date, withYear = date.year != current.year)
    }
}
