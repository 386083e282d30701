/*
 * Supplies a day's wording from the app's string resources, looking each string up afresh on every
 * access and filling in the given clock text or parts. recorded turns a Length into a duration
 * phrase, then places that phrase inside the recorded string.
 */
package glass.relay.app.ui

import android.content.res.Resources
import glass.relay.app.R
import glass.relay.bridge.day.DayWords
import glass.relay.bridge.day.RecordedDay.Length

/** The words a day is spoken in, from the app's own resources. */
class DayWordsRes(private val res: Resources) : DayWords {
  override val allDay: String get() = res.getString(R.string.day_all_day)

  override val allDayLower: String get() = res.getString(R.string.day_all_day_lower)

  override fun until(clock: String) = res.getString(R.string.day_until, clock)

  override fun from(clock: String) = res.getString(R.string.day_from, clock)

  override fun notRecordedUntil(clock: String) = res.getString(R.string.day_not_recorded_until, clock)

  override fun joined(a: String, b: String) = res.getString(R.string.day_joined, a, b)

  fun recorded(length: Length): String {
    // The when has no else branch, so it must cover every Length case. Each case passes only the
    // numbers its format string expects.
    val duration =
      when (length) {
        Length.UnderAMinute -> res.getString(R.string.day_under_a_minute)
        is Length.Minutes -> res.getString(R.string.day_minutes, length.minutes)
        is Length.Hours -> res.getString(R.string.day_hours, length.hours)
        is Length.HoursMinutes ->
          res.getString(R.string.day_hours_minutes, length.hours, length.minutes)
      }
    // This takes two lookups: for Minutes, the minutes phrase is built first and then becomes the
    // argument of the recorded string.
    return res.getString(R.string.day_recorded, duration)
  }
}
