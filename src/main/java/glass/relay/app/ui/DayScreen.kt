/*
 * Builds the Day tab from the session state, a saveable shown date, a lens and the search text,
 * turning them with the album of photos into a DayTimeline whose rows fill a lazy list.
 * rememberNow ticks once a minute; that tick moves today, the timeline and the due reminders. The
 * album is read off the main thread and read again when imports change or when the media viewer
 * reports a change through albumTick. While text is typed, DayFound replaces everything below the
 * search field, first matching the loaded day locally, then asking the archive after a pause in
 * typing.
 */
package glass.relay.app.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.attach.AttachmentQueue
import glass.relay.bridge.day.CalendarWeek
import glass.relay.bridge.day.DayArchive
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DayLens
import glass.relay.bridge.day.DayPhoto
import glass.relay.bridge.day.DaySearch
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.day.DayTimeline
import glass.relay.bridge.day.GlassesCopyCard
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.day.Reminder
import glass.relay.bridge.day.ReminderList
import glass.relay.bridge.life.LauncherFirstParty
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.steer.ControlKind
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The Day tab: one day at a time, today first. Its date line steps and swipes between days, a
 * lens narrows the timeline, the reminders due sit above it, and the foot leads to photos,
 * footage, the calendar and every note. A search reads this day and then the whole archive.
 */
@Composable
fun DayScreen(
    state: DaySession.State,
    header: @Composable (@Composable () -> Unit) -> Unit,
    onAsk: (String) -> Unit,
    onLeave: () -> Unit,
    onOpenRelay: () -> Unit,
    onOpenRecord: (String) -> Unit,
    onOpenCalendar: (String) -> Unit,
    onOpenPhotos: () -> Unit,
    onOpenFootage: () -> Unit,
    onOpenAt: (String, Long, String?) -> Unit,
    onOpenNotes: (String) -> Unit,
    onTick: (Reminder, Boolean) -> Unit,
    hasBox: Boolean,
    shown: LifeSession.Shown?,
    onTookShown: () -> Unit,
    queue: AttachmentQueue?,
) {
    val context = LocalContext.current
    // Null when the application is not a RelayApplication; then imports and glasses status stay
    // null, no copy card shows, and DayFound never asks the archive.
    val app = context.applicationContext as? RelayApplication
    val locale = LocalConfiguration.current.locales[0]
    val is24Hour = DateFormat.is24HourFormat(context)
    val clock = remember(locale, is24Hour) { DayClock(locale, is24Hour) }
    val words = remember(context) { DayWordsRes(context.resources) }
    val noteWords = remember(context) { NoteWordsRes(context.resources) }
    val now = rememberNow()
    val zone = dayZone(state.day?.timezone)
    // Today is taken in the day's zone from the ticking now, so it moves at that zone's midnight.
    val today = CalendarWeek.date(now.longValue, zone)
    // "" follows today; any other value is the date the wearer stepped to.
    val shownDate = rememberSaveable { mutableStateOf("") }
    // While the stored value is empty, the screen follows today across midnight without storing
    // any date.
    val date = shownDate.value.ifEmpty { today }
    // Passes the raw value, so following today sends an empty string, and a midnight rollover does
    // not ask again through this effect.
    LaunchedEffect(shownDate.value) { onAsk(shownDate.value) }
    DisposableEffect(Unit) { onDispose { onLeave() } }
    // The box asked to show a day: step there, then report the show taken.
    LaunchedEffect(shown) {
        // Shows meant for another launcher app are left untaken.
        val show = shown?.show ?: return@LaunchedEffect
        if (show.app.firstParty != LauncherFirstParty.Day) return@LaunchedEffect
        // A show of today is stored as empty so the screen keeps following today afterwards.
        shownDate.value = if (show.date == today) "" else show.date
        onTookShown()
    }

    // Lens and typed text survive recreation; searching is not saved but recomputed from the text
    // by the effect below.
    var lens by rememberSaveable { mutableStateOf(DayLens.ALL) }
    var typed by rememberSaveable { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    // Whitespace alone does not count as a search.
    LaunchedEffect(typed) { searching.value = typed.isNotBlank() }

    // The album, read again whenever a copy from the glasses moves on.
    val imports = app?.imports?.state?.collectAsState()?.value
    val glassesLinked = app?.glasses?.status?.collectAsState()?.value?.connected == true
    var albumTick by remember { mutableStateOf(0) }
    // Starts empty and rereads when imports change or albumTick is bumped; the file read runs on
    // the IO dispatcher.
    val album by produceState(emptyList<File>(), imports, albumTick) {
        value = withContext(Dispatchers.IO) { albumFiles(app) }
    }
    // Indexed by file name, so two files with one name keep the later one.
    val files = remember(album) { album.associateBy { it.name } }
    val photos = remember(album, zone) {
        album.map { DayPhoto.named(it.name, it.name, PhotoRoll.isVideo(it.name), zone) }
    }
    // Rebuilt on any change of its inputs, including the minute tick of now.
    val timeline = remember(date, zone, now.longValue, lens, state.day, state.notes, photos, hasBox) {
        DayTimeline(date, zone, now.longValue, lens, state.day, state.notes, photos, hasBox)
    }
    val column = remember(timeline, clock) { timeline.column(clock) }
    val gutter = rememberGutter(clock)
    // Not remembered; recomputed on each recomposition from the loaded reminders.
    val due = DayTimeline.due(state.reminders, date, today, zone)
    // Shown only when imports exist and the timeline's span and the lens allow the copy card.
    val card = imports
        ?.let { GlassesCopyCard.of(it, glassesLinked, null) }
        ?.takeIf { GlassesCopyCard.shows(timeline.`when`, lens) }

    // A photo of the day opens in the viewer, among the day's other photos.
    var viewer by remember { mutableStateOf<MediaViewerOpen?>(null) }
    // Gathers the photos of every photo run in timeline order and opens at the tapped name; with
    // runs [a, b] and [c], tapping c opens three items at index 2. A name not found opens nothing.
    val openPicture: (String) -> Unit = { name ->
        val items = timeline.rows
            .mapNotNull { ((it as? DayTimeline.Row.Of)?.item as? DayTimeline.Item.OfPhotos)?.run }
            .flatMap { run -> run.photos.map { PhotoRoll.Item.album(it.id, zone) } }
        val start = items.indexOfFirst { it.name == name }
        if (start >= 0) viewer = MediaViewerOpen(items, start)
    }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        header {}
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(searching.value, date, today) { DayDragGestures(searching, date, today, shownDate)(this) },
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        ) {
            item(key = "date") { DayHeadingItem(date, locale, date == today, shownDate, today, onOpenCalendar)(this) }
            item(key = "search") { SearchField(typed) { typed = it } }
            // While searching, only the date, the field and the results are listed; the return
            // skips the lens, copy card, reminders, timeline and feet.
            if (searching.value) {
                item(key = "found") {
                    DayFound(app, typed, date, locale, state, noteWords, clock, now, onOpenAt, onOpenRecord, onOpenNotes, onTick)
                }
                return@LazyColumn
            }
            item(key = "lens") {
                Segments("day.lens", ControlKind.SET, DayLens.entries, lens, { lensLabel(it) }) { lens = it }
            }
            card?.let { item(key = "copy") { DayCopyItem(it, app)(this) } }
            val reminders = state.reminders
            // The heading and rows appear only once the reminder list has loaded and something is
            // due.
            if (reminders != null && due.isNotEmpty()) {
                item(key = "todo") { Heading(stringResource(R.string.notes_shelf_todo)) }
                // Prefixed keys keep reminder ids apart from timeline row ids and the fixed keys.
                items(due, key = { "reminder:" + it.id }) { reminder ->
                    DueReminder(reminder, reminders, locale, clock, noteWords, now, onTick, onOpenNotes)
                }
            }
            val rows = timeline.rows
            items(
                rows.size,
                key = { rows[it].id },
            ) {
                DayItemContent(
                    rows, column, gutter, onOpenRecord, date, clock, zone, timeline, words, files, openPicture, onOpenNotes,
                )(this, it)
            }
            timeline.empty?.let { item(key = "empty") { DayEmptyItem(it)(this) } }
            item(key = "foot.photos") { DayPhotosFootItem(onOpenPhotos, onOpenFootage)(this) }
            item(key = "foot.calendar") { DayCalendarItem(onOpenCalendar, date)(this) }
            item(key = "foot.notes") { DayNotesItem(onOpenNotes)(this) }
        }
    }
    // Drawn after the Column so it covers it; its change callback bumps albumTick to reread the
    // album, and closing clears it.
    viewer?.let { open ->
        MediaViewer("cover.day.viewer", open, files, queue, onOpenRelay, { albumTick++ }) { viewer = null }
    }
}

/** A reminder due on the shown day: ticking marks it done, tapping opens it among the notes. */
@Composable
private fun DueReminder(
    reminder: Reminder,
    list: ReminderList,
    locale: Locale,
    clock: DayClock,
    words: NoteWordsRes,
    now: MutableLongState,
    onTick: (Reminder, Boolean) -> Unit,
    onOpenNotes: (String) -> Unit,
) {
    // Only ticking and opening among the notes act here; the row is never expanded, and do and
    // remove are no-ops.
    ReminderRow(
        reminder = reminder,
        due = list.dueLabel(reminder, now.longValue, locale, clock, words),
        caption = list.caption(reminder, now.longValue, locale, words),
        canAct = false,
        expanded = false,
        onDone = ReminderTickAction(onTick, reminder),
        onExpand = ReminderNotesAction(onOpenNotes, reminder),
        onDo = {},
        onRemove = {},
    )
}

/**
 * What a search finds: on the shown day first (its moments, plans, reminders and notes), then on
 * the other days the archive answers with.
 */
@Composable
private fun DayFound(
    app: RelayApplication?,
    typed: String,
    date: String,
    locale: Locale,
    state: DaySession.State,
    words: NoteWordsRes,
    clock: DayClock,
    now: MutableLongState,
    onOpenAt: (String, Long, String?) -> Unit,
    onOpenRecord: (String) -> Unit,
    onOpenNotes: (String) -> Unit,
    onTick: (Reminder, Boolean) -> Unit,
) {
    // Matches the loaded day, notes and reminders locally, so these results show at once while the
    // archive is still asked.
    val search = remember(typed, state.day, state.notes, state.reminders) {
        DaySearch(typed, state.day, state.notes, state.reminders)
    }
    // Keyed on typed and app, so each keystroke cancels the running ask and resets the answer to
    // Idle, dropping stale hits.
    val answer by produceState<DayArchive.Answer>(DayArchive.Answer.Idle, typed, app) {
        value = DayArchive.Answer.Idle
        if (app == null || !DayArchive.asks(typed)) return@produceState
        // Typing on restarts this; only a pause long enough reaches the archive.
        delay(400)
        value = DayArchive.Answer.Asking
        // A null answer falls back to Idle, hiding the spinner.
        value = DayAnswer(app, typed)(this) ?: DayArchive.Answer.Idle
    }
    // Only a Found answer yields hits; they are grouped against the local search, then split into
    // the shown date's group and the other days.
    val groups = DayArchive.groups((answer as? DayArchive.Answer.Found)?.hits.orEmpty(), search)
    val (here, elsewhere) = DayArchive.split(groups, date)
    val zone = dayZone(state.day?.timezone)
    val openHit: (DayArchive.Hit) -> Unit = { hit -> onOpenAt(hit.date, hit.at, hit.momentOrNull) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Moments open the record at their start time and id, plans open the record of the shown
        // date.
        for (moment in search.moments) {
            RowLine(moment.title, range(moment.startedAt, moment.endedAt, zone, clock), moment.summary.ifEmpty { null },
                "day.found.moment", ControlKind.GO, moment.id) { onOpenAt(date, moment.startedAt, moment.id) }
        }
        for (plan in search.plans) {
            RowLine(plan.title, range(plan.startsAt, plan.endsAt, zone, clock), plan.location.ifEmpty { null },
                "day.found.plan", ControlKind.GO, plan.id) { onOpenRecord(date) }
        }
        state.reminders?.let { list ->
            for (reminder in search.reminders) {
                DueReminder(reminder, list, locale, clock, words, now, onTick, onOpenNotes)
            }
        }
        for (note in search.notes) {
            // A note without a title shows its body as the title; the body is a second line only
            // when there is a title and the body is not empty.
            RowLine(note.title.ifEmpty { note.body }, null, note.body.takeIf { note.title.isNotEmpty() && it.isNotEmpty() },
                "day.found.note", ControlKind.GO, note.id, NoteOpenAction(onOpenNotes, note))
        }
        // Archive hits for the shown date follow the local results without a heading; each other
        // day gets its date heading.
        here?.hits?.forEach { hit -> FoundHit(hit, openHit) }
        for (group in elsewhere) {
            HeadingLine(DayTimeline.heading(group.date, locale))
            group.hits.forEach { hit -> FoundHit(hit, openHit) }
        }
        if (answer is DayArchive.Answer.Asking) {
            CircularProgressIndicator(Modifier.padding(16.dp).size(20.dp), color = Palette.inkMid, strokeWidth = 2.dp)
        }
        // The empty state needs both no match from the helper and no hits for the shown date.
        if (DayArchive.nothingMatches(search, answer, elsewhere) && here == null) {
            EmptyState(Icons.Outlined.Search, R.string.empty_nothing_matches)
        }
    }
}

/**
 * One archive hit as a row told apart by its id, opened through openHit.
 */
@Composable
private fun FoundHit(hit: DayArchive.Hit, openHit: (DayArchive.Hit) -> Unit) {
    RowLine(hit.headline, null, hit.detail, "day.found.hit", ControlKind.GO, hit.id, HitOpenAction(openHit, hit))
}

/** The words of a lens. */
@Composable
private fun lensLabel(lens: DayLens): String = stringResource(
    when (lens) {
        DayLens.ALL -> R.string.notes_all
        DayLens.PHOTOS -> R.string.photos_title
        DayLens.NOTES -> R.string.notes_title
        DayLens.CALENDAR -> R.string.day_lens_calendar
    },
)

/** The width of the time gutter: the widest time this clock writes, and never under its least. */
@Composable
private fun rememberGutter(clock: DayClock): Float {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return remember(clock, density) {
        // Measures every time string the clock gives, in the time style, and keeps the widest in
        // pixels.
        val widest = clock.widest(true).maxOf { measurer.measure(it, RelayType.time).size.width }
        // Converted to dp and floored by the clock's least width for the font scale; 120 px at
        // density 3 is 40 dp, and a least of 48 would win.
        maxOf(DayClock.columnLeast(density.fontScale), with(density) { widest.toDp().value })
    }
}

/** The time now, moved on every [everyMs] (a minute unless told) while on screen. */
@Composable
internal fun rememberNow(everyMs: Long = 60_000): MutableLongState {
    // Starts at the current time, so the first frame has a value before any tick.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop ends only when this composable leaves composition and its effect is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            delay(everyMs)
            now.longValue = System.currentTimeMillis()
        }
    }
    return now
}
