/*
 * Derives check-in prompts, a check-in streak, badges and a pending adjustment suggestion from a
 * LoopState, and reads JSON timestamps as epoch milliseconds. tonightsCheckIn chooses a date and
 * defers to checkIn, which only asks about today or the day before. badges builds on
 * checkInStreak, and adjustmentAwaiting is gated by showsAdjustment.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

const val LOOP_CHECKIN_STREAK_FLOOR = 3

const val LOOP_MORNING_ENDS_AT_HOUR = 12

// Numbers are epoch seconds; strings are parsed by LoopTime.
fun JSONObject.loopTime(key: String): Long? {
    val v = present(key) ?: return null
    if (v is Number) {
        // Seconds become milliseconds, so 1.5 yields 1500; NaN or infinite values throw instead of
        // converting.
        val seconds = v.toDouble().takeIf { it.isFinite() } ?: throw Unreadable(key)
        return (seconds * 1_000).toLong()
    }
    // A value that is neither a number nor a string throws Unreadable naming the key.
    val s = (v as? String) ?: throw Unreadable(key)
    return LoopTime.millis(s) ?: throw Unreadable(key)
}

fun LoopState.tonightsCheckIn(hour: Int): LoopCheckInAsk? {
    val date = checkinDate ?: today
    if (date == today && hour < LOOP_MORNING_ENDS_AT_HOUR) {
        // Before noon with no check-in today, yesterday's check-in is asked for first.
        if (day?.let { !it.hasCheckIn } == true) {
            val unasked = LoopDate.plus(today, -1)
            if (unasked != null) checkIn(unasked)?.let { return it }
        }
    }
    return checkIn(date)
}

/**
 * Returns null when the feature is unavailable or disabled, the date is unreadable, or that day
 * already has a check-in; the second argument is true only for today.
 */
fun LoopState.checkIn(askedFor: String): LoopCheckInAsk? {
    if (!available || !enabled) return null
    val day = LoopDate.normalised(askedFor) ?: return null

    if (day == today) {
        val today = this.day ?: return null
        if (today.hasCheckIn) return null
        return LoopCheckInAsk(this.today, true, today.priority)
    }
    if (day != LoopDate.plus(this.today, -1)) return null

    val yesterday = this.yesterday
    // A missing yesterday record still produces an ask, with no priority.
    if (yesterday != null && yesterday.hasCheckIn) return null
    return LoopCheckInAsk(day, false, yesterday?.priority)
}

val LoopState.checkInStreak: Int
    get() {
        // Entries sharing a date are OR-merged, so any entry with a check-in counts.
        val merged = HashMap<String, Boolean>()
        for (d in listOfNotNull(day, yesterday) + recent) {
            merged[d.date] = merged[d.date] == true || d.hasCheckIn
        }
        var streak = 0
        // Counting starts today only if today is checked in, otherwise yesterday, so an unfinished
        // today keeps the streak; check-ins on the three prior days but not today give 3.
        var date: String? = if (day?.hasCheckIn == true) today else LoopDate.plus(today, -1)
        while (date != null && merged[date] == true) {
            streak++
            date = LoopDate.plus(date, -1)
        }
        return streak
    }

val LoopState.badges: List<LoopBadge>
    get() {
        val s = scores ?: return emptyList()
        val badges = s.badges.toMutableList()
        val streak = checkInStreak
        if (streak >= LOOP_CHECKIN_STREAK_FLOOR) badges += LoopBadge.CheckInStreak(streak)
        return badges
    }

val LoopState.showsAdjustment: Boolean
    get() {
        val day = day ?: return false
        return available && enabled && day.adjustment != null && !day.adjustmentDecided
    }

fun LoopState.adjustmentAwaiting(answeredHere: LoopAdjustmentRef?): LoopAdjustmentRef? {
    if (!showsAdjustment) return null
    val suggestion = day?.adjustmentRef ?: return null
    // A suggestion already answered here is not offered again.
    return if (suggestion == answeredHere) null else suggestion
}
