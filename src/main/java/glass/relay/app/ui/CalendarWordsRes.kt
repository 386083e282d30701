/*
 * Gives the calendar its words from Android resources. The all-day words, clock phrases and
 * joining of phrases pass unchanged to one DayWordsRes built on the same Resources. Colors, spoken
 * plans and moments, and the not-read notice are formatted here with res.getString and positional
 * arguments. notRead has no override modifier, so it is not a CalendarWords member and is
 * reachable only through this class.
 */
package glass.relay.app.ui

import android.content.res.Resources
import glass.relay.app.R
import glass.relay.bridge.day.CalendarColor
import glass.relay.bridge.day.CalendarWords
import glass.relay.bridge.day.RecordedDay

/**
 * The calendar's words from the app's resources. The clock phrases and the
 * joining of phrases are delegated to [DayWordsRes].
 */
internal class CalendarWordsRes(
    private val res: Resources,
) : CalendarWords {
    /**
     * Built once per instance and shared by all six delegating members below.
     */
    private val day = DayWordsRes(res)

    override val allDay: String
        get() = day.allDay
    override val allDayLower: String
        get() = day.allDayLower

    override fun until(clock: String): String = day.until(clock)

    override fun from(clock: String): String = day.from(clock)

    override fun notRecordedUntil(clock: String): String = day.notRecordedUntil(clock)

    override fun joined(
        a: String,
        b: String,
    ): String = day.joined(a, b)

    /**
     * The when is used as a value, so Kotlin requires a branch for every CalendarColor. A new
     * color needs a string mapping here before this class compiles.
     */
    override fun color(color: CalendarColor): String =
        res.getString(
            when (color) {
                CalendarColor.ORANGE -> R.string.color_orange
                CalendarColor.GREEN -> R.string.color_green
                CalendarColor.BLUE -> R.string.color_blue
                CalendarColor.PURPLE -> R.string.color_purple
                CalendarColor.YELLOW -> R.string.color_yellow
                CalendarColor.TEAL -> R.string.color_teal
                CalendarColor.RED -> R.string.color_red
                CalendarColor.LAVENDER -> R.string.color_lavender
                CalendarColor.OLIVE -> R.string.color_olive
                CalendarColor.PINK -> R.string.color_pink
                CalendarColor.SKY -> R.string.color_sky
                CalendarColor.GRAY -> R.string.color_gray
            },
        )

    /**
     * recorded only picks which of two templates is used. Both receive title, color and clock as
     * format arguments one, two and three. For example, plan("Run", "green", "9:00", true) formats
     * calendar_spoken_plan_recorded with those three values.
     */
    override fun plan(
        title: String,
        color: String,
        clock: String,
        recorded: Boolean,
    ): String =
        res.getString(
            if (recorded) R.string.calendar_spoken_plan_recorded else R.string.calendar_spoken_plan,
            title,
            color,
            clock,
        )

    /**
     * Takes the same three arguments as plan, but uses one template with no recorded variant.
     */
    override fun moment(
        title: String,
        color: String,
        clock: String,
    ): String = res.getString(R.string.calendar_spoken_moment, title, color, clock)

    /**
     * The length is worded first with its own template. That phrase then becomes the single
     * argument of calendar_not_read.
     */
    fun notRead(length: RecordedDay.Length): String =
        res.getString(
            R.string.calendar_not_read,
            when (length) {
                // UnderAMinute is matched by equality because it carries no numbers; the other
                // lengths are matched by type so their fields can be read. HoursMinutes passes
                // hours before minutes, so 1 hour 30 minutes formats day_hours_minutes with 1,
                // then 30.
                RecordedDay.Length.UnderAMinute -> res.getString(R.string.day_under_a_minute)
                is RecordedDay.Length.Minutes -> res.getString(R.string.day_minutes, length.minutes)
                is RecordedDay.Length.Hours -> res.getString(R.string.day_hours, length.hours)
                is RecordedDay.Length.HoursMinutes ->
                    res.getString(R.string.day_hours_minutes, length.hours, length.minutes)
            },
        )
}
