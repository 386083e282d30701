/*
 * Draws one recorded day as a lazy list with a fixed order: a header item, the day's proposals,
 * the timeline entries (lone moments or planned blocks with their moments nested under them), an
 * empty line when there are no entries, and the gaps. DayRecordScreen asks for its date when
 * composed and whenever the date changes, and calls onLeave once when it leaves composition. It
 * draws only a day whose date matches the asked one, so a day held from elsewhere never flashes.
 * MomentCard, PlanCard and PlayButton all read one shared MomentPlayback by moment id, so each
 * card shows its own play phase.
 */
package glass.relay.app.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.day.CalendarColor
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.day.MomentPlayback
import glass.relay.bridge.day.RecordedDay
import glass.relay.bridge.steer.ControlKind
import java.time.ZoneId

/**
 * One day's record, pushed over the Day tab: what the day offers to do, its plans and moments in
 * time order (each moment can be heard), and the stretches nothing recorded. Opened at a time or
 * a moment, it scrolls there once the day arrives.
 */
@Composable
fun DayRecordScreen(
    date: String,
    state: DaySession.State,
    onBack: () -> Unit,
    onAsk: (String) -> Unit,
    onLeave: () -> Unit,
    onPlay: (RecordedDay.Moment) -> Unit,
    onDecide: (RecordedDay.Proposal, RecordedDay.Decision) -> Unit,
    onOpenRelay: () -> Unit,
    at: Long? = null,
    moment: String? = null,
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val is24Hour = DateFormat.is24HourFormat(context)
    // Rebuilt only when the locale or the 24-hour setting changes, so every card below formats
    // times with the same clock.
    val clock = remember(locale, is24Hour) { DayClock(locale, is24Hour) }
    val words = remember(context) { DayWordsRes(context.resources) }
    // Keyed on date, so a new date asks again while the screen stays; the first composition also
    // asks.
    LaunchedEffect(date) { onAsk(date) }
    // Keyed on Unit, so onLeave runs once when the whole screen leaves, not when the date changes.
    DisposableEffect(Unit) { onDispose { onLeave() } }
    // Only the asked day is drawn; a day still held from another screen is not.
    val day = state.day?.takeIf { it.date == date }
    val zone = dayZone(day?.timezone)
    // Remembered per date and handed to the header, so a new date starts it again at that date.
    val shown = remember(date) { mutableStateOf(date) }
    val entries = day?.timeline.orEmpty()
    val list = rememberLazyListState()
    // The first arrival of the day scrolls to the moment, or else to the time, it was opened at.
    val landed = rememberSaveable(date, at, moment) { mutableStateOf(false) }
    // Reruns whenever the day object changes, so the guard below must stop it from scrolling more
    // than once.
    LaunchedEffect(day, moment, at) {
        if (day == null || landed.value || (moment == null && at == null)) return@LaunchedEffect
        // Set before scrolling, so later updates of the day never move the list again; being
        // saveable, it also survives recreation.
        landed.value = true
        // A moment id wins over a time: a lone moment matches on its own id, a plan when any
        // moment recorded in it has that id. With no match it falls back to the last entry
        // starting at or before at; for entries at 9:00, 10:00 and 11:00 and at = 10:30 that is
        // index 1. A time before every entry gives -1, so nothing scrolls.
        val index = entries.indexOfFirst {
            when (it) {
                is RecordedDay.Entry.Recorded -> it.moment.id == moment
                is RecordedDay.Entry.Planned -> it.recorded.any { m -> m.id == moment }
            }
        }.takeIf { it >= 0 } ?: at?.let { time -> entries.indexOfLast { it.startsAt <= time }.takeIf { it >= 0 } }
        // The header and the proposals come before the entries.
        if (index != null) list.scrollToItem(1 + day.proposals.size + index)
    }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        // The bar carries no title; the header item below names the day.
        PushedBar("", onBack)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Drawn even while the day is absent, so the screen has its head before the day
            // arrives; the return below then skips everything else.
            item(key = "head") { DayRecordHeaderItem(locale, day, shown, words) }
            if (day == null) return@LazyColumn
            // Prefixed keys keep a proposal from meeting an entry id or the fixed keys "head",
            // "empty" and "gaps".
            items(day.proposals.size, key = { "proposal:" + day.proposals[it].id }) { ProposalItem(day, it, onDecide) }
            items(entries, key = { it.id }) { EntryItem(it, zone, clock, state, onPlay) }
            // Shown only when there are no entries and the day gives a line for that case.
            if (entries.isEmpty()) day.emptyLine?.let { line -> item(key = "empty") { EmptyLineItem(day, line) } }
            if (day.gaps.isNotEmpty()) item(key = "gaps") { with(DayGapsItem(day, zone, clock)) { Item() } }
        }
    }
}

/** One recorded moment: when, what, what was said and promised, and its play button. */
@Composable
fun MomentCard(
    moment: RecordedDay.Moment,
    dayZone: ZoneId,
    clock: DayClock,
    playback: MomentPlayback,
    onPlay: () -> Unit,
) {
    // Looks up this card's phase in the shared playback by its id; the same phase drives both the
    // note below and the button.
    val phase = playback.of(moment.id)
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Strip(moment.color)
        Column(Modifier.weight(1f).padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(range(moment.startedAt, moment.endedAt, dayZone, clock), color = Palette.inkMid, style = RelayType.time)
            Text(moment.title, color = Palette.ink, style = RelayType.rowTitle)
            // An empty summary adds no line; quotes are wrapped in curly marks and commitments
            // bulleted, one line each.
            if (moment.summary.isNotEmpty()) Text(moment.summary, color = Palette.inkMid, style = RelayType.body)
            for (quote in moment.quotes) Text("“${quote.text}”", color = Palette.ink, style = RelayType.body)
            for (commitment in moment.commitments) Text("• ${commitment.text}", color = Palette.ink, style = RelayType.body)
            // A missed moment shows a fixed note, a refused one shows the playback's spoken
            // refusal when there is one; other phases show only through the button.
            when (phase) {
                MomentPlayback.Phase.MISSED ->
                    Text(stringResource(R.string.day_moment_missed), color = Palette.inkMid, style = RelayType.meta)
                MomentPlayback.Phase.REFUSED -> playback.refusal?.let {
                    Text(it.spoken, color = Palette.inkMid, style = RelayType.meta)
                }
                else -> Unit
            }
        }
        PlayButton(moment.id, phase, onPlay)
    }
}

/** A planned block: its hours and place, then the moments recorded in it. */
@Composable
fun PlanCard(
    event: RecordedDay.Event,
    recorded: List<RecordedDay.Moment>,
    dayZone: ZoneId,
    clock: DayClock,
    playback: MomentPlayback,
    onPlay: (RecordedDay.Moment) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Strip(event.color)
            Column(Modifier.weight(1f).padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // An all-day event shows a fixed label in place of its hour range.
                Text(
                    if (event.allDay) stringResource(R.string.day_all_day) else range(event.startsAt, event.endsAt, dayZone, clock),
                    color = Palette.inkMid,
                    style = RelayType.time,
                )
                Text(event.title, color = Palette.ink, style = RelayType.rowTitle)
                // Location and notes appear only when they hold more than whitespace, and are
                // trimmed before drawing.
                if (event.location.isNotBlank()) Text(event.location.trim(), color = Palette.inkMid, style = RelayType.body)
                if (event.notes.isNotBlank()) Text(event.notes.trim(), color = Palette.inkMid, style = RelayType.body)
            }
        }
        // Each nested moment is indented and gets its own play callback bound to that moment.
        for (moment in recorded) {
            Box(Modifier.padding(start = 16.dp)) {
                MomentCard(moment, dayZone, clock, playback) { onPlay(moment) }
            }
        }
    }
}

/** Something the day offers to do, with its reason, to accept or dismiss. */
@Composable
fun ProposalCard(proposal: RecordedDay.Proposal, onDecide: (RecordedDay.Decision) -> Unit) {
    CardBox {
        CardFinding(proposal.text)
        if (proposal.because.isNotEmpty()) CardNote(proposal.because)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons share the ANSWER kind and differ only by control id.
            Action(stringResource(R.string.day_accept), "day.proposal.accept", ControlKind.ANSWER) {
                onDecide(RecordedDay.Decision.ACCEPTED)
            }
            Action(stringResource(R.string.day_dismiss), "day.proposal.dismiss", ControlKind.ANSWER) {
                onDecide(RecordedDay.Decision.DISMISSED)
            }
        }
    }
}

/** The colour mark down a card's edge. */
@Composable
private fun Strip(color: CalendarColor) {
    // Maps the colour's index into the palette tints; an index outside them, negative or too
    // large, falls back to gray.
    val tint = Palette.tints.getOrNull(color.index) ?: Color.Gray
    // fillMaxHeight works here because each parent Row measures at IntrinsicSize.Min, so the strip
    // matches the text column's height.
    Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(tint))
}

/** Plays the moment, or stops it while it plays; waits while the box is asked. */
@Composable
private fun PlayButton(id: String, phase: MomentPlayback.Phase, onPlay: () -> Unit) {
    val playing = phase == MomentPlayback.Phase.PLAYING
    val label = stringResource(if (playing) R.string.day_stop else R.string.day_play)
    // The moment id goes in as the item, so every card's button shares one control id yet taps
    // stay told apart; the label names the action for accessibility.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Palette.surface)
            .tapClickable("day.moment.play", ControlKind.SET, id, contentDescription = label, role = Role.Button, onClick = onPlay),
        contentAlignment = Alignment.Center,
    ) {
        // While the phase is ASKING a spinner replaces the icon; PLAYING shows Stop, every other
        // phase shows Play.
        if (phase == MomentPlayback.Phase.ASKING) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Palette.ink, strokeWidth = 2.dp)
        } else {
            Icon(if (playing) Icons.Outlined.Stop else Icons.Outlined.PlayArrow, null, Modifier.size(22.dp), tint = Palette.ink)
        }
    }
}
