/*
 * Renders the growth journal screens and their bottom sheets in Compose: a paged journal list, the
 * detail of one entry, habits, past goals, and sheets for adding or correcting things. Each screen
 * builds a command with GrowthWire, hands it to GrowthActions.run, and stores the callback's
 * GrowthResult in remembered state, which drives recomposition. The lists use GrowthPager: a
 * LaunchedEffect loads the first page, and the "more" item fetches later pages once it is
 * composed. The sheets share one flow: GrowthSheet frames a form, a working line shows while the
 * command is pending, and then SheetDone confirms and closes, or the fault is shown and the form
 * is kept.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.goals.GrowthJournalRow
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.goals.GrowthWire
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.GrowthDay
import glass.relay.bridge.goals.GrowthJournalEntry
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.History
import glass.relay.bridge.goals.GrowthPastGoal
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import glass.relay.app.telemetry.TrackScreen
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.ui.graphics.SolidColor
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import glass.relay.bridge.goals.GrowthHabitKind
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.launch

@Composable
fun GrowthJournalPage(
    state: GrowthState?,
    actions: GrowthActions,
    open: (GrowthPage) -> Unit,
    onBack: () -> Unit,
) {
    // When the state or its journal summary is null, this falls back to 0, and the effect below
    // then treats the journal as empty without sending any request.
    val known = state?.journal?.count ?: 0
    // The pager is kept as a MutableState object as well as delegated below, because
    // GrowthJournalRowsContent takes the state object itself. Rows are keyed by their id.
    val entriesState = remember { mutableStateOf(GrowthPager<GrowthJournalRow> { it.id }) }
    var entries by entriesState
    // Stays false until a first page arrives, so the "more" item cannot fetch an older page before
    // there is a cursor from a first page.
    var initialised by remember { mutableStateOf(false) }
    var fault by remember { mutableStateOf<GrowthResult?>(null) }
    var adding by remember { mutableStateOf<GrowthAdding?>(null) }
    // Reloads the first page whenever the journal count or the latest entry id changes.
    val latest = state?.journal?.latest?.id
    // Keying on the latest id as well as the count means a different newest entry reloads the
    // first page even if the count is unchanged.
    LaunchedEffect(known, latest) {
        // With no entries known, the pager is reset to an empty first page and no request is sent.
        if (known <= 0) {
            entries = entries.first(emptyList())
            return@LaunchedEffect
        }
        // Passing only the limit asks for the newest page; older pages are fetched by
        // GrowthJournalMoreItem using a cursor.
        actions.run(GrowthWire.journalList(limit = entries.limit)) { loaded ->
            val items = loaded.entries
            // A null entries list is the failure signal. Rows already shown are not cleared, so a
            // failed reload leaves the old list in place.
            if (items != null) {
                fault = null
                entries = entries.first(items)
                initialised = true
            } else {
                // A failed result is kept as it is. A result that says ok but carries no entries
                // is copied with ok=false and the same re and verb, so growthSentence has a
                // failure to describe.
                fault = loaded.takeUnless(GrowthResult::ok) ?: GrowthResult(loaded.re, loaded.verb, false)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        // The add menu hands back a GrowthAdding choice, and storing it in adding opens the
        // matching sheet below the Column.
        PushedBar(stringResource(R.string.growth_journal), onBack) { GrowthAddMenu({ adding = it }, null) }
        when {
            // Rows take priority over both the empty state and the fault, so a later error never
            // hides a list that has already loaded.
            entries.rows.isNotEmpty() -> GrowthList {
                // GrowthJournalRowsContent returns content that is applied to this item's scope,
                // and it reads the pager through the shared state object.
                item { GrowthJournalRowsContent(entriesState, state, open)(this) }
                if (entries.more) {
                    item {
                        // The callback marks the page as initialised and replaces the pager with
                        // the one that includes the older rows.
                        GrowthJournalMoreItem(actions, initialised, entries) {
                            initialised = true
                            entries = it
                        }
                    }
                }
            }
            // The empty state shows when the count is zero or a load has finished without rows.
            // Otherwise the load is still pending or has failed, and whatever growthSentence makes
            // of the fault is shown, if anything.
            known == 0 || entries.loaded -> EmptyState(Icons.Outlined.MenuBook, R.string.growth_journal_empty)
            else -> growthSentence(fault)?.let {
                Box(Modifier.padding(20.dp)) { GrowthFault(it) }
            }
        }
    }
    // The sheet sits outside the Column because ModalBottomSheet draws over the page. Closing it
    // clears adding.
    adding?.let {
        GrowthAddSheet(it, state, actions) { adding = null }
    }
}


/**
 * Fetches the next older page when the lazy list composes this trailing item, and reports the
 * grown pager through reached. The effect is keyed on nextBefore, so after the pager advances to a
 * new cursor it runs again if the item is still composed. A failed fetch is dropped silently, and
 * it is not retried until the cursor changes.
 */
@Composable
private fun GrowthJournalMoreItem(
    actions: GrowthActions,
    initialised: Boolean,
    entries: GrowthPager<GrowthJournalRow>,
    reached: (GrowthPager<GrowthJournalRow>) -> Unit,
) {
    LaunchedEffect(entries.nextBefore) {
        // Without a first page, or with no cursor left, there is nothing to page from.
        if (!initialised || entries.nextBefore == null) return@LaunchedEffect
        actions.run(GrowthWire.journalList(entries.nextBefore, entries.limit)) {
            // Only a result that has entries advances the pager. Otherwise nothing changes, and
            // the effect does not run again for the same cursor.
            it.entries?.let { items ->
                reached(entries.next(items))
            }
        }
    }
    GrowthMore()
}

// State readers and writers for the journal page.
internal fun pagerOf(state: MutableState<GrowthPager<GrowthJournalRow>>): GrowthPager<GrowthJournalRow> = state.value

internal fun flagOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun resultOf(state: MutableState<GrowthResult?>): GrowthResult? = state.value

private fun addingOf(state: MutableState<GrowthAdding?>): GrowthAdding? = state.value

/**
 * One entry, fetched by the row's id. Shows its date, word, text and
 * attachments, and opens the correction sheet.
 */
@Composable
fun GrowthEntryPage(
    row: GrowthJournalRow,
    state: GrowthState?,
    actions: GrowthActions,
    onBack: () -> Unit,
) {
    // The context is captured here so the image loads below can reach GrowthPageStore from inside
    // produceState.
    val context = LocalContext.current
    var entry by remember { mutableStateOf<GrowthJournalEntry?>(null) }
    var fetchResult by remember { mutableStateOf<GrowthResult?>(null) }
    // Set while a play command is pending. The hear pill is swapped for a working line meanwhile,
    // so it cannot be tapped twice.
    var starting by remember { mutableStateOf(false) }
    // Holds the last play result, whether success or failure, until the next tap clears it.
    var heard by remember { mutableStateOf<GrowthResult?>(null) }
    var editing by remember { mutableStateOf(false) }
    // Incremented after a successful edit. Because the fetch effect is keyed on it, the edit
    // triggers a new read of the entry.
    var editKey by remember { mutableStateOf(0) }
    // Reads the entry again whenever editKey changes.
    LaunchedEffect(editKey) {
        // When journalRead gives no command, nothing is sent. The page then stays blank, with
        // neither an entry nor a fault.
        GrowthWire.journalRead(row.id)?.let { json ->
            actions.run(json) { r ->
                r.entry.let { e ->
                    if (e == null) {
                        // As on the list page, an ok result without an entry is rewritten as a
                        // failure with the same re and verb. A previously loaded entry is kept.
                        fetchResult = r.takeUnless { it.ok } ?: GrowthResult(r.re, r.verb, false)
                    } else {
                        fetchResult = null
                        entry = e
                    }
                }
            }
        }
    }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        // The bar has no title. The edit button appears only once the entry has loaded, because
        // the correction sheet starts from the loaded body.
        PushedBar("", onBack = onBack) {
            if (entry != null) {
                Box(
                    Modifier.size(44.dp).tapClickable("growth.journal_edit", ControlKind.GO, role = Role.Button, onClick = { editing = true }),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Edit, stringResource(R.string.growth_correct_it), tint = Palette.ink) }
            }
        }
        // Copying the delegated state into a local val lets the null check smart-cast open for the
        // block below.
        val open = entry
        if (open != null) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // GrowthDay.entry reads the stored date against today. The pattern includes
                    // the year only when withYear is set, and the raw date string is shown if
                    // parsing gives null.
                    val on = GrowthDay.entry(open.date, state?.today.orEmpty())
                    Text(
                        on?.let { dateText(it.date, if (it.withYear) "EEEEdMMMMy" else "EEEEdMMMM") } ?: open.date,
                        color = Palette.ink,
                        style = RelayType.title,
                    )
                    open.word?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
                }
                // Entries flagged as estimates get an approximate sign before the "read from page"
                // note.
                if (open.estimate) {
                    Text("\u2248 " + stringResource(R.string.growth_read_from_page), color = Palette.inkMid, style = RelayType.meta)
                }
                if (open.canPlay) {
                    if (starting) {
                        GrowthWorking(R.string.growth_starting)
                    } else {
                        Pill(
                            stringResource(R.string.growth_hear), false, true,
                            tag = "growth.entry.hear", kind = ControlKind.SET,
                            onClick = {
                                GrowthWire.journalPlay(open.id)?.let { word ->
                                    starting = true
                                    heard = null
                                    actions.run(word) { r ->
                                        starting = false
                                        heard = r
                                    }
                                }
                            },
                        )
                    }
                    growthSentence(heard)?.let { GrowthFault(it) }
                }
                // An empty body shows no text block, so the page holds only the date, word and
                // attachments.
                if (open.body.isNotEmpty()) {
                    SelectionContainer { Text(open.body, color = Palette.ink, style = RelayType.body) }
                }
                // Each attachment is loaded by its id off the main thread.
                open.attachments.forEach { id ->
                    val bmp by produceState<ImageBitmap?>(null, id) {
                        // The image read runs on the IO dispatcher so it does not block the main
                        // thread. A null bitmap leaves that attachment hidden.
                        value = withContext(Dispatchers.IO) { GrowthPageStore.image(context, id) }
                    }
                    bmp?.let {
                        Image(
                            it, null,
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                }
            }
        } else {
            // When no entry is loaded, any fetch fault is shown in its place.
            growthSentence(fetchResult)?.let {
                Box(Modifier.padding(20.dp), contentAlignment = Alignment.TopStart) { GrowthFault(it) }
            }
        }
    }
    val current = entry
    // The sheet opens only while an entry is loaded, and it is seeded with that entry's current
    // body. The word field is turned off for corrections.
    if (editing && current != null) {
        GrowthTextSheet(
            title = R.string.growth_correct_it,
            text = current.body,
            withWord = false,
            onClose = { editing = false },
            save = { body, _, done ->
                GrowthWire.journalEdit(current.id, body)?.let { json ->
                    actions.run(json) { r ->
                        if (r.ok) editKey++
                        done(r)
                    }
                } ?: done(null)
            },
        )
    }
}

// region Journal detail

private fun readEntry(state: MutableState<GrowthJournalEntry?>): GrowthJournalEntry? = state.value

private fun playEntry(
    entry: GrowthJournalEntry,
    actions: GrowthActions,
    playing: MutableState<Boolean>,
    result: MutableState<GrowthResult?>,
) {
    val command = GrowthWire.journalPlay(entry.id) ?: return
    playing.value = true
    result.value = null
    actions.run(command) { r ->
        playing.value = false
        result.value = if (r.ok) null else r
    }
}

private fun readResult(state: MutableState<GrowthResult?>): GrowthResult? = state.value

private fun setCount(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

// Bumps the counter on a successful result, then hands the result on.
private fun countSuccess(
    count: MutableState<Int>,
    onResult: (GrowthResult) -> Unit,
): (GrowthResult) -> Unit =
    { r ->
        if (r.ok) setCount(count, count.value + 1)
        onResult(r)
    }

// endregion

// region Habits

@Composable
fun GrowthHabitsPage(
    state: GrowthState?,
    actions: GrowthActions,
    onBack: () -> Unit,
) {
    // A null state gives no habits and no date, so the page falls through to the empty state.
    val habits = state?.habits.orEmpty()
    val today = state?.today.orEmpty()
    // These are held as MutableState objects rather than delegated, so they can be handed to the
    // item content, which can then change them and recompose this page.
    val workingId = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<GrowthResult?>(null) }
    val adding = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.ground),
    ) {
        // The trailing add button opens the habit sheet by setting adding.
        PushedBar(stringResource(R.string.growth_habits), onBack, trailing = {
            Box(
                modifier =
                    Modifier.size(44.dp).tapClickable(
                        id = "growth.habit_add",
                        role = Role.Button,
                        kind = ControlKind.GO,
                        onClick = { adding.value = true },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Edit, stringResource(R.string.growth_add_habit), tint = Palette.ink)
            }
        },)

        if (habits.isEmpty()) {
            EmptyState(
                Icons.Outlined.Repeat,
                R.string.growth_habits_empty,
            )
        } else {
            GrowthList {
                val failure = readResult(result)
                // A fault row is added above the habits only when the stored result exists and is
                // not ok.
                if (failure != null && !failure.ok) {
                    item { GrowthHabitsFaultContent(result)(this) }
                }
                item {
                    GrowthHabitsItemContent(habits, today, actions, workingId, result)(this)
                }
            }
        }
    }

    if (adding.value) {
        // This reuses the shared add-sheet dispatcher with the Habit choice. Closing the sheet
        // resets adding.
        GrowthAddSheet(GrowthAdding.Habit, state, actions) { adding.value = false }
    }
}

// endregion

@Composable
fun GrowthPastPage(actions: GrowthActions, onBack: () -> Unit) {
    val pagerState = remember { mutableStateOf(GrowthPager<GrowthPastGoal> { it.id }) }
    var pager by pagerState
    // This flag is shared with the "earlier" item so it can show its working state while an older
    // page loads.
    val busyState = remember { mutableStateOf(false) }
    var fault by remember { mutableStateOf<GrowthResult?>(null) }

    // Keyed on Unit, so the first page loads once each time the page enters composition, and state
    // changes later do not reload it.
    LaunchedEffect(Unit) {
        actions.run(GrowthWire.goalsPast(limit = pager.limit)) { result ->
            val page = result.pastGoals
            // A result without a page counts as a failure, even when it reports ok.
            fault = if (page == null) result.takeIf { !it.ok } ?: GrowthResult(
                re = result.re, ok = false, verb = result.verb
            ) else null
            // The first page replaces whatever the pager held. On failure the pager stays as it
            // was, so loaded stays unchanged and the fault branch below can show.
            if (page != null) pager = pager.first(page)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.ground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PushedBar(stringResource(R.string.growth_past), onBack)

        when {
            // Rows take priority over the empty state and the fault, as on the journal page.
            pager.rows.isNotEmpty() -> GrowthList {
                item { GrowthPastGroupItem(pagerState)(this) }
                // The earlier item is listed only while the pager reports more pages.
                if (pager.more) item { GrowthPastEarlierItem(actions, busyState, pagerState)(this) }
            }

            // A completed load with no rows shows the empty state instead of a fault.
            pager.loaded -> EmptyState(
                glyph = Icons.Outlined.History,
                line = R.string.growth_no_past,
            )

            else -> growthSentence(fault)?.let { sentence ->
                Box(
                    modifier = Modifier.padding(20.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    GrowthFault(sentence)
                }
            }
        }
    }
}

// Status and closing day of a past goal joined into one line, or null when neither is known.
@Composable
internal fun pastLine(goal: GrowthPastGoal): String? {
    // An Unknown status gives no status text, which leaves only the closing day.
    val status = when (goal.status) {
        GrowthPastGoal.Status.Done -> stringResource(R.string.growth_done)
        GrowthPastGoal.Status.Dropped -> stringResource(R.string.growth_dropped)
        GrowthPastGoal.Status.Unknown -> null
    }
    // closedAt is epoch milliseconds. It is turned into a calendar day in the device's zone before
    // formatting.
    val closed = goal.closedAt?.let { millis ->
        val zone = ZoneId.systemDefault()
        val day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
        // The year is left out when the goal closed in the current year. A goal that closed in an
        // earlier year gets the pattern with the year.
        dateText(day, if (day.year == LocalDate.now(zone).year) "dMMMM" else "dMMMMy")
    }
    // With neither part present, the joined string is empty and becomes null, so callers can skip
    // the line entirely.
    return listOfNotNull(status, closed).joinToString(" · ").takeIf { it.isNotEmpty() }
}

/**
 * Shows a working line in place of the "earlier" pill while a load is pending. Otherwise it shows
 * the pill, which calls onLoad.
 */
@Composable
internal fun GrowthEarlier(working: Boolean, onLoad: () -> Unit) {
    if (working) GrowthWorking(R.string.growth_earlier)
    else Pill(stringResource(R.string.growth_earlier), false, true,
        "growth.earlier", ControlKind.SET, true, onClick = onLoad)
}

@Composable
fun GrowthAddSheet(which: GrowthAdding, state: GrowthState?, actions: GrowthActions, onClose: () -> Unit) {
    // Routes each GrowthAdding choice to its sheet. All of them share the same onClose.
    when (which) {
        GrowthAdding.Pages -> GrowthPagesSheet(actions, onClose)
        GrowthAdding.Habit -> GrowthHabitSheet(actions, onClose)
        GrowthAdding.Entry -> {
            // Remembered against actions, so the same save lambda is kept across recompositions
            // until actions changes.
            val write = remember(actions) {
                { body: String, title: String?, done: (GrowthResult?) -> Unit ->
                    val command = GrowthWire.journalTyped(body, title)
                    // A missing command is reported as done(null), which GrowthTextSheet treats as
                    // a failed save.
                    if (command == null) done(null) else actions.run(command, done)
                }
            }
            // A new entry starts from empty text with the word field on. The word is sent as the
            // entry's title.
            GrowthTextSheet(R.string.growth_write_entry, "", true, onClose, write)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GrowthSheet(title: Int, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Each time a sheet built on this frame is shown, it is reported under one fixed telemetry
    // screen name.
    TrackScreen("sheet.growth.growth_sheet")
    // Skipping the partial expansion opens the sheet at full height. Dismissing it by swipe or
    // scrim calls onClose.
    ModalBottomSheet(onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.ground) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(title), style = RelayType.title, color = Palette.ink)
            content()
        }
    }
}

// Confirmation content: a check-mark and a title; closes itself after a short pause.
@Composable
internal fun SheetDone(stringId: Int, onClose: () -> Unit) {
    // The effect is keyed on Unit, so the timer runs once per appearance. Because onClose is
    // called from inside the effect, it is cancelled if the content leaves composition first.
    LaunchedEffect(Unit) { delay(1040); onClose() }
    Column(
        Modifier.fillMaxWidth().heightIn(min = 160.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.CheckCircle, null, Modifier.size(40.dp), tint = Palette.ink)
        Text(
            stringResource(stringId),
            style = RelayType.title,
            color = Palette.ink,
        )
    }
}

// Text field with an optional placeholder; single-line when minLines is 1.
@Composable
private fun GrowthField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: Int?,
    minLines: Int = 1,
) {
    // The field draws no frame of its own. The modifier gives it the rounded surface and padding,
    // and decorationBox places the hint.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = minLines == 1,
        minLines = minLines,
        cursorBrush = SolidColor(Palette.ink),
        textStyle = RelayType.body.copy(color = Palette.ink),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface)
            .padding(12.dp),
        decorationBox = @Composable { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The hint is drawn before inner(), so the cursor sits on top of it. It disappears
                // with the first typed character.
                if (value.isEmpty() && hint != null) Text(stringResource(hint), style = RelayType.body, color = Palette.inkMid)
                inner()
            }
        },
    )
}

// The text-entry sheet, optionally with an extra word field. While saving it shows progress,
// then a confirmation; a failed save shows the fault and keeps the form.
@Composable
private fun GrowthTextSheet(title: Int, text: String, withWord: Boolean, onClose: () -> Unit,
                            save: (String, String?, (GrowthResult?) -> Unit) -> Unit) {
    // Seeded from text only when the sheet is first composed. Later changes to text are ignored
    // while the sheet stays open.
    var draft by remember { mutableStateOf(text) }
    var word by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<GrowthResult?>(null) }
    GrowthSheet(title, onClose) {
        // done takes priority over saving, and saving over the form, so the confirmation replaces
        // the working line without any gap.
        if (done) {
            SheetDone(R.string.growth_in_journal, onClose)
        } else if (saving) {
            GrowthWorking(R.string.growth_saving)
        } else {
            // The body field is six lines tall and multi-line, because minLines is not 1.
            GrowthField(draft, { draft = it }, null, 6)
            if (withWord) {
                GrowthField(word, { word = it }, R.string.growth_word_hint)
            }
            growthSentence(result)?.let { GrowthFault(it) }
            // The save pill is disabled while the draft is blank. When the word field is on, an
            // empty word is still passed on as an empty string, not null.
            Pill(stringResource(R.string.growth_save), true, draft.isNotBlank(),
                "growth.text.save", ControlKind.SEND, true, onClick = {
                    saving = true
                    result = null
                    save(draft, word.takeIf { withWord }) { r ->
                        saving = false
                        // A missing result counts as a failed save.
                        if (r != null && r.ok) done = true else result = r ?: GrowthResult("", "", false)
                    }
                })
        }
    }
}

/** Sheet for adding a habit: a name, a family, and an optional weekly target. */
@Composable
private fun GrowthHabitSheet(actions: GrowthActions, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // A new habit starts as Custom with an empty name and no weekly target.
    var kind by remember { mutableStateOf(GrowthHabitKind.Custom) }
    var perWeek by remember { mutableStateOf(0) }
    var working by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var fault by remember { mutableStateOf<GrowthResult?>(null) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // The family names, resolved once so the kind choice way below can tell
    // whether the name is still the family's own (swapping it is harmless) or
    // something the user actually typed (swapping it loses it).
    val familyNames = remember {
        GrowthHabitKind.choices.associateWith { context.getString(habitKindTitle(it)) }
    }
    // Rebuilt on every recomposition from the current fields. A target of 0 is sent as null, and a
    // null command disables the Add pill.
    val command = GrowthWire.habitAdd(name, kind, if (perWeek > 0) perWeek else null)
    GrowthSheet(R.string.growth_add_habit, onClose) {
        when {
            done -> SheetDone(R.string.growth_added, onClose)
            working -> GrowthWorking(R.string.growth_adding)
            else -> {
                GrowthField(name, { name = it }, R.string.growth_habit_hint)
                // Quiet category chips: a glyph and a word each, two to a row.
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Families are laid out two to a row. With an odd count, the last row holds a
                    // single chip.
                    GrowthHabitKind.choices.chunked(2).forEach { pair ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (item in pair) {
                                val selected = item == kind
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 44.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (selected) Palette.ink else Palette.surface)
                                        .tapClickable(
                                            id = "growth.growth_habit_sheet",
                                            kind = glass.relay.bridge.steer.ControlKind.FIELD,
                                            item = item.name.lowercase(java.util.Locale.ROOT),
                                            role = Role.Button,
                                        ) {
                                            // If the name is empty or still the
                                            // previous family's own, repoint it to the
                                            // new family's own name: choosing Journal
                                            // after Meditate turns "Meditate" into
                                            // "Journal". A name the user typed is
                                            // never overwritten.
                                            val previous = kind
                                            // kind changes first; name is then rewritten only in
                                            // the cases the comment above describes. When the
                                            // previous family was Custom, only an empty name
                                            // counts as replaceable, so choosing a family after
                                            // typing a name keeps that name.
                                            kind = item
                                            val typed = name.trim()
                                            if (typed.isEmpty() ||
                                                (previous != GrowthHabitKind.Custom &&
                                                    typed == familyNames[previous])
                                            ) {
                                                // Choosing Custom clears a name that was a family's
                                                // own. For example, name "Meditate" with kind
                                                // Meditate becomes an empty name when Custom is
                                                // chosen.
                                                name = if (item == GrowthHabitKind.Custom) "" else familyNames[item].orEmpty()
                                            }
                                        }
                                        .padding(horizontal = 12.dp),
                                ) {
                                    val ink = if (selected) Palette.ground else Palette.ink
                                    androidx.compose.material3.Icon(
                                        habitGlyph(item), contentDescription = null,
                                        tint = ink, modifier = Modifier.size(18.dp),
                                    )
                                    androidx.compose.material3.Text(
                                        familyNames[item].orEmpty(), style = RelayType.body,
                                        color = ink, maxLines = 1,
                                    )
                                }
                            }
                            // The weighted spacer keeps a lone chip at half width, in line with
                            // the rows above it.
                            if (pair.size == 1) Box(Modifier.weight(1f))
                        }
                    }
                }
                // The weekly target: a sentence with steppers from 0 (no target) to 7.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // At 0 the row reads as no target. For any other value the count is placed
                    // into the days-a-week string.
                    androidx.compose.material3.Text(
                        if (perWeek == 0) stringResource(R.string.growth_no_target)
                        else stringResource(R.string.growth_days_a_week, perWeek),
                        style = RelayType.body,
                        color = Palette.ink,
                        modifier = Modifier.weight(1f),
                    )
                    Box(Modifier.width(IntrinsicSize.Max)) {
                        // The minus button is disabled at 0, and coerceAtLeast keeps perWeek from
                        // going below 0 even if a tap arrives.
                        PillButton(
                            text = "−", id = "growth.habit.fewer",
                            kind = glass.relay.bridge.steer.ControlKind.SET,
                            enabled = perWeek > 0,
                            onClick = { perWeek = (perWeek - 1).coerceAtLeast(0) },
                        )
                    }
                    Box(Modifier.width(IntrinsicSize.Max)) {
                        // The plus button stops at 7, and coerceAtMost clamps the value there as
                        // well.
                        PillButton(
                            text = "+", id = "growth.habit.more",
                            kind = glass.relay.bridge.steer.ControlKind.SET,
                            enabled = perWeek < 7,
                            onClick = { perWeek = (perWeek + 1).coerceAtMost(7) },
                        )
                    }
                }
                growthSentence(fault)?.let { GrowthFault(it) }
                Pill(stringResource(R.string.growth_add_button), primary = true,
                    enabled = command != null, tag = "growth.habit.save",
                    kind = glass.relay.bridge.steer.ControlKind.SEND, wide = true) {
                    // A null command does nothing here, matching the disabled state of the pill.
                    command?.let {
                        working = true; fault = null
                        actions.run(it) { r ->
                            working = false
                            // Success swaps the form for the confirmation. A failure brings the
                            // form back with the fault shown above the button.
                            if (r.ok) done = true else fault = r
                        }
                    }
                }
            }
        }
    }
}

/** The string resource naming a habit's family. */
fun habitKindTitle(kind: GrowthHabitKind): Int = when (kind) {
    GrowthHabitKind.Journal -> R.string.growth_journal
    GrowthHabitKind.Gratitude -> R.string.growth_gratitude
    GrowthHabitKind.Meditate -> R.string.growth_meditate
    GrowthHabitKind.Practice -> R.string.growth_practice
    GrowthHabitKind.Listen -> R.string.growth_listen
    // No family picked, or one this build doesn't know.
    GrowthHabitKind.Custom, GrowthHabitKind.Unknown -> R.string.growth_your_own
}
