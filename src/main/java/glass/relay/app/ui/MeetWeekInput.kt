package glass.relay.app.ui

import glass.relay.bridge.meet.MeetAgendaItem
import glass.relay.bridge.meet.MeetWeek
import java.time.ZoneId

/**
 * The whole of what My Week needs: the agenda, which week it is, the wall
 * clock it reads, the zone it is worn in, and the app-chosen labels to show.
 */
data class MeetWeekInput(
    val agenda: List<MeetAgendaItem>,
    val weekStartMs: Long?,
    val nowMs: Long,
    val zone: ZoneId,
    /** The app-chosen labels to show, or null. */
    val shown: Set<String>?,
) {
    /** The week to show, built by [MeetWeek.of]. */
    fun week(minimumMinutes: Int = 30): MeetWeek = MeetWeek.of(
        agenda,
        weekStartMs,
        nowMs,
        zone,
        shown,
        minimumMinutes,
    )
}
