/*
 * Dispatches one timeline entry to its card: recorded entries become a MomentCard and planned ones
 * a PlanCard, both sharing the day's zone, clock and current playback state.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.day.RecordedDay

import java.time.ZoneId

@Composable
fun LazyItemScope.EntryItem(
    entry: RecordedDay.Entry,
    dayZone: ZoneId,
    clock: DayClock,
    state: DaySession.State,
    onPlay: (RecordedDay.Moment) -> Unit,
) {
    when (entry) {
        is RecordedDay.Entry.Recorded ->
            MomentCard(entry.moment, dayZone, clock, state.playback) {
                // The card's callback takes no argument, so the entry's own moment is bound here
                // before reaching onPlay.
                onPlay(entry.moment)
            }
        is RecordedDay.Entry.Planned ->
            PlanCard(
                entry.event,
                entry.recorded,
                dayZone,
                clock,
                state.playback,
                onPlay,
            )
    }
}
