/*
 * Draws the pushed calendar from a DaySession state: a week strip or month grid that pages back
 * and forth, then the selected day's heading, place line, unread count and blocks. Three saved
 * states (the selected date, the start of the laid week and the shown month) move together through
 * choose, the today button and the page steps, and a fourth flag switches between week and month.
 * Whenever the zoom, the week or the month grid changes, an effect asks onAsk for the range on
 * screen. Leaving the screen calls onLeave, and a launcher show aimed at the Calendar app selects
 * its date and reports it taken.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.day.CalendarWeek
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.day.MonthGrid
import glass.relay.bridge.day.RecordedCalendar
import glass.relay.bridge.life.LauncherFirstParty
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.steer.ControlKind
import java.time.DayOfWeek

/**
 * The calendar, pushed over the Day tab: a week strip (or, zoomed out, the month) with each day's
 * marks, and the chosen day's plans, moments and places under it. A day with something in it
 * opens its record.
 */
@Composable
fun CalendarScreen(
    date: String,
    state: DaySession.State,
    onBack: () -> Unit,
    onAsk: (String, String) -> Unit,
    onLeave: () -> Unit,
    onOpenRecord: (String) -> Unit,
    shown: LifeSession.Shown?,
    onTookShown: () -> Unit,
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val is24Hour = DateFormat.is24HourFormat(context)
    // The formatter is rebuilt only when the locale or the 12/24-hour choice changes, so ordinary
    // recompositions reuse it.
    val clock = remember(locale, is24Hour) { DayClock(locale, is24Hour) }
    val words = remember(context) { CalendarWordsRes(context.resources) }
    val calendar = state.calendar
    // The calendar's own timezone, once a calendar is loaded, decides which date counts as today
    // and how blocks are laid.
    val zone = CalendarWeek.zone(calendar?.timezone.orEmpty())
    val now = rememberNow()
    // Today is recomputed from the remembered current time on every recomposition, so it follows
    // that time across midnight.
    val today = MonthGrid.today(zone, now.longValue)
    // The locale's first weekday decides where every week starts, both in the strip and in choose.
    val firstDay = remember(locale) { MonthGrid.firstWeekday(locale) }
    // An ISO date (LocalDate.parse reads it in WeekCells) opens on that day; an empty one opens on
    // today.
    val start = date.ifEmpty { today }
    // These saved states are seeded only on first composition and survive recreation; a later,
    // different date argument does not move them, and only choose, the page steps and the today
    // button do.
    val selected = rememberSaveable { mutableStateOf(start) }
    val week = rememberSaveable { mutableStateOf(CalendarWeek.weekStart(start, firstDay)) }
    val shownMonth = rememberSaveable { mutableStateOf(MonthGrid.month(start)) }
    val month = rememberSaveable { mutableStateOf(false) }
    // A new grid is built when the shown month or locale changes, and that new grid restarts the
    // fetch effect below.
    val grid = remember(shownMonth.value, locale) { MonthGrid(shownMonth.value, locale) }

    // Asks for what is on screen: the laid week, or the whole month grid.
    LaunchedEffect(month.value, week.value, grid) {
        // The week range is the week start and six days on, so seven days inclusive; the month
        // range is whatever the grid spans, neighbouring days included.
        if (month.value) onAsk(grid.from, grid.to) else onAsk(week.value, CalendarWeek.shift(week.value, 6))
    }
    // The Unit key never changes, so onLeave runs exactly once, when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { onLeave() } }
    // The box asked to show a day of the calendar: choose it, then report the show taken.
    LaunchedEffect(shown) {
        val show = shown?.show ?: return@LaunchedEffect
        // A show for another app, or one with no date, is left alone and onTookShown is not called
        // for it.
        if (show.app.firstParty != LauncherFirstParty.Calendar || show.date.isEmpty()) return@LaunchedEffect
        // The date is chosen before the show is reported taken; the effect is keyed on shown, so
        // each new show runs it again.
        choose(show.date, firstDay, selected, week, shownMonth)
        onTookShown()
    }

    // With no calendar loaded, day is null and the day shows as empty.
    val day = calendar?.day(selected.value)
    val blocks = CalendarWeek.blocks(day, selected.value, zone, clock, words)
    // Blocks open the record only when the selected day's mark says it opens; no calendar or no
    // mark gives false.
    val opens = calendar?.mark(selected.value)?.opens == true
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        // The bar title follows the zoom: the grid's month heading, or the laid week's title.
        PushedBar(if (month.value) grid.heading(locale) else CalendarWeek.title(week.value, locale), onBack) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CalendarTodayButton(month, selected, today, week, firstDay, shownMonth)
            }
        }
        // weight(1f) gives the list all the height left under the bar.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "pages") {
                if (month.value) {
                    Pages("calendar.month", {
                        // A month step moves only the shown month; the selection and the laid week
                        // stay, so the chosen day may fall outside the grid on screen.
                        shownMonth.value = MonthGrid.shift(shownMonth.value, it)
                    }) { MonthCells(grid, calendar, selected.value, today) { choose(it, firstDay, selected, week, shownMonth); month.value = false } }
                } else {
                    Pages("calendar.week", {
                        // A week step moves seven days per page: -1 goes back 7 days, 1 goes on 7.
                        week.value = CalendarWeek.shift(week.value, 7 * it)
                        // CalendarWeek.selection picks the new selection from the new week, today
                        // and the old selection.
                        selected.value = CalendarWeek.selection(week.value, today, selected.value)
                        // The shown month follows the new selection, so switching to the month
                        // zoom lands on it.
                        shownMonth.value = MonthGrid.month(selected.value)
                    }) { WeekCells(week.value, calendar, selected.value, today, locale) { choose(it, firstDay, selected, week, shownMonth) } }
                }
            }
            item(key = "day") {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    HeadingLine(MonthGrid.heading(selected.value, locale))
                    // The place line is drawn only when it has text.
                    CalendarWeek.whereLine(day).takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = Palette.inkMid, style = RelayType.meta)
                    }
                    // The unread line appears only when CalendarWeek.unread gives a value for the
                    // day.
                    CalendarWeek.unread(day)?.let { Text(words.notRead(it), color = Palette.inkMid, style = RelayType.meta) }
                }
            }
            // All-day blocks come before timed ones; their keys must be unique across both lists,
            // as LazyColumn requires.
            items(blocks.allDay + blocks.timed, key = { it.key }) { block ->
                BlockLine(block, words, if (opens) ({ onOpenRecord(selected.value) }) else null)
            }
            // The empty state sits under the heading when CalendarWeek judges the day empty.
            if (CalendarWeek.isEmpty(day)) {
                item(key = "empty") { EmptyState(Icons.Outlined.CalendarToday, R.string.day_nothing_planned) }
            }
        }
    }
}

/** Chooses [date]: its week is laid and its month shown. */
private fun choose(
    date: String,
    firstDay: DayOfWeek,
    selected: MutableState<String>,
    week: MutableState<String>,
    shownMonth: MutableState<String>,
) {
    // All three states change together so the strip, the grid and the day below agree on one date.
    selected.value = date
    // The week start is taken from the locale's first weekday, which is the same rule the screen
    // seeded the week with.
    week.value = CalendarWeek.weekStart(date, firstDay)
    shownMonth.value = MonthGrid.month(date)
}

/** Back to today, in both the week and the month. */
internal fun goToday(
    today: String,
    firstDay: DayOfWeek,
    selected: MutableState<String>,
    week: MutableState<String>,
    shownMonth: MutableState<String>,
) = choose(today, firstDay, selected, week, shownMonth)

/** The week or month choice: the current zoom, opening a menu of both. */
@Composable
fun ZoomMenu(zoomed: Boolean, onZoomedChange: (Boolean) -> Unit) {
    // The menu's open flag is held only in memory, so the menu starts closed after recreation.
    var open by remember { mutableStateOf(false) }
    val weekWord = stringResource(R.string.calendar_week)
    val monthWord = stringResource(R.string.calendar_month)
    Box {
        Row(
            Modifier
                .clip(CircleShape)
                .tapClickable("calendar.zoom", ControlKind.SET, role = Role.Button, onClick = { open = true })
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label names the current zoom: true means month.
            Text(if (zoomed) monthWord else weekWord, color = Palette.ink, style = RelayType.button)
            Icon(Icons.Outlined.UnfoldMore, null, Modifier.size(16.dp), tint = Palette.inkMid)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            TrackedDropdownMenuItem("calendar.zoom.week", ControlKind.SET, { ZoomWeekLabel(weekWord) }, {
                // Each item closes the menu first, then reports the zoom it stands for, even when
                // that is the zoom already on.
                open = false
                onZoomedChange(false)
            })
            TrackedDropdownMenuItem("calendar.zoom.month", ControlKind.SET, { ZoomMonthLabel(monthWord) }, {
                open = false
                onZoomedChange(true)
            })
        }
    }
}

/** [content] between a step back and a step on; each step moves by one page. */
@Composable
private fun Pages(id: String, onStep: (Int) -> Unit, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Steps report -1 and 1, and their tap ids extend the page id, so "calendar.week" becomes
        // "calendar.week.previous" and "calendar.week.next".
        PageStep(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, R.string.calendar_previous, "$id.previous") { onStep(-1) }
        // The content takes all the width the two 36 dp steps leave.
        Box(Modifier.weight(1f)) { content() }
        PageStep(Icons.AutoMirrored.Outlined.KeyboardArrowRight, R.string.calendar_next, "$id.next") { onStep(1) }
    }
}

/**
 * A round 36 dp arrow button; its string is the tap's content description, and the icon carries
 * none so it is not read twice.
 */
@Composable
private fun PageStep(icon: androidx.compose.ui.graphics.vector.ImageVector, label: Int, id: String, onClick: () -> Unit) {
    val words = stringResource(label)
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .tapClickable(id, ControlKind.GO, contentDescription = words, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Palette.ink)
    }
}

/** The laid week: each day's weekday, number and dots. */
@Composable
private fun WeekCells(
    week: String,
    calendar: RecordedCalendar?,
    selected: String,
    today: String,
    locale: java.util.Locale,
    onChoose: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth()) {
        for (date in CalendarWeek.days(week)) {
            // A date that will not parse gets an empty weekday letter instead of throwing.
            val weekday = runCatching {
                java.time.LocalDate.parse(date).dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW_STANDALONE, locale)
            }.getOrDefault("")
            // The number is the date's last two characters without a leading zero, so "05" shows
            // "5" and "14" shows "14"; every strip day counts as in-month.
            DayCell(date, weekday, date.takeLast(2).trimStart('0'), true, date == selected, date == today, calendar?.day(date), onChoose)
        }
    }
}

/** The month grid, a row of seven a week, with the neighbouring months' days faded. */
@Composable
private fun MonthCells(
    grid: MonthGrid,
    calendar: RecordedCalendar?,
    selected: String,
    today: String,
    onChoose: (String) -> Unit,
) {
    Column {
        Row(Modifier.fillMaxWidth()) {
            // Weekday headers share the row equally, matching the weight each day cell takes.
            for (weekday in grid.weekdays) {
                Text(weekday, Modifier.weight(1f), color = Palette.inkMid, style = RelayType.time, textAlign = TextAlign.Center)
            }
        }
        for (row in grid.weeks) {
            Row(Modifier.fillMaxWidth()) {
                for (cell in row) {
                    // Grid cells pass no weekday letter, since the header row already names the
                    // columns.
                    DayCell(cell.date, null, cell.number.toString(), cell.inMonth, cell.date == selected, cell.date == today, calendar?.day(cell.date), onChoose)
                }
            }
        }
    }
}

/** One day of the strip or the grid: its number, circled when chosen, and its dots. */
@Composable
private fun androidx.compose.foundation.layout.RowScope.DayCell(
    date: String,
    weekday: String?,
    number: String,
    inMonth: Boolean,
    chosen: Boolean,
    isToday: Boolean,
    day: RecordedCalendar.Day?,
    onChoose: (String) -> Unit,
) {
    // weight(1f) splits the row evenly among the cells, and the 44 dp minimum keeps each one a
    // full touch target.
    Column(
        Modifier
            .weight(1f)
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .tapClickable("calendar.day", ControlKind.SET, date, role = Role.Button, onClick = { onChoose(date) })
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        if (weekday != null) Text(weekday, color = Palette.inkMid, style = RelayType.time)
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(if (chosen) Palette.ink else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                number,
                color = when {
                    // The colour cases go in order: a chosen day is drawn in ground on the ink
                    // circle even when it is today, today beats in-month, and days from other
                    // months are dimmed.
                    chosen -> Palette.ground
                    isToday -> Palette.live
                    inMonth -> Palette.ink
                    else -> Palette.inkDim
                },
                style = RelayType.meta,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            for (dot in CalendarWeek.dots(day)) {
                val tint = when (dot) {
                    is CalendarWeek.Dot.Plan -> Palette.tints.getOrNull(dot.color.index) ?: Palette.inkMid
                    CalendarWeek.Dot.Moments -> Palette.ink
                    CalendarWeek.Dot.Unread -> Palette.inkDim
                }
                Box(Modifier.size(4.dp).clip(CircleShape).background(tint))
            }
        }
    }
}

/** One plan or moment of the chosen day, spoken whole; it opens the day's record when there is one. */
@Composable
private fun BlockLine(block: CalendarWeek.Block, words: CalendarWordsRes, onOpen: (() -> Unit)?) {
    // The tap, and its spoken label, are added only when the day's record can be opened.
    val tap = if (onOpen != null) {
        Modifier.tapClickable("calendar.block", ControlKind.GO, block.key, label = CalendarWeek.spoken(block, words), role = Role.Button, onClick = onOpen)
    } else {
        Modifier
    }
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min).then(tap).padding(start = if (block.within != null) 16.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(Palette.tints.getOrNull(block.color.index) ?: Palette.inkMid),
        )
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            // Blocks with an empty clock, as all-day ones may have, show only their title.
            if (block.clock.isNotEmpty()) Text(block.clock, color = Palette.inkMid, style = RelayType.time)
            Text(block.title, color = Palette.ink, style = RelayType.rowTitle)
        }
    }
}
