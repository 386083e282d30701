/*
 * Draws the notes-and-reminders screen as one lazy list under a pushed bar. It first shows the
 * to-do shelf and then the notes, either grouped by subject or by day, and filtered by kind. Each
 * list item gets a stable string key. notesKeys rebuilds the same keys in the same order, so an
 * opened note or reminder named by the caller can be found by index and scrolled to once its list
 * has loaded. Expansion, filter, grouping, done-toggle and fix-dialog state all live in
 * NotesScreen and are passed down to the row builders. Edits leave through NotesActions.
 */
package glass.relay.app.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackedCheckbox
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.tapped
import glass.relay.bridge.day.CaptionGlyph
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.day.Note
import glass.relay.bridge.day.NoteList
import glass.relay.bridge.day.Reminder
import glass.relay.bridge.day.ReminderList
import glass.relay.bridge.day.RowCaption
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

/**
 * Every note and reminder, pushed over the Day tab. The to-do shelf (open reminders, the done ones
 * behind a toggle) comes first, then the notes: pinned ones, then the rest by subject or by day,
 * narrowed by kind. A field on each shelf files a new one. [open] names a note or reminder to
 * show opened.
 */
@Composable
fun NotesScreen(state: DaySession.State, open: String, onBack: () -> Unit, actions: NotesActions) {
    // The locale and the 24-hour setting feed DayClock, which is rebuilt only when one of them
    // changes.
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val is24Hour = DateFormat.is24HourFormat(context)
    val clock = remember(locale, is24Hour) { DayClock(locale, is24Hour) }
    val words = remember(context) { NoteWordsRes(context.resources) }
    // A ticking time value; its longValue is what groups notes into days and is read by the rows.
    val now = rememberNow()
    // Null means every kind is shown. The choice is saveable, so the filter survives recreation.
    val onlyKind = rememberSaveable { mutableStateOf<String?>(null) }
    val byDay = rememberSaveable { mutableStateOf(false) }
    // Ids of the rows opened out. The list is seeded with the opened id when one is given, and it
    // resets whenever a different one is given.
    val expanded = remember(open) { mutableStateOf(listOfNotNull(open.ifEmpty { null })) }
    // Id of the note whose fix dialog is up; closing the dialog sets it back to "".
    val fixing = remember { mutableStateOf("") }
    val showDone = rememberSaveable { mutableStateOf(false) }
    val notes = state.notes
    val reminders = state.reminders
    val list = rememberLazyListState()
    // The opened note or reminder is scrolled to once its list arrives.
    val landed = rememberSaveable(open) { mutableStateOf(open.isEmpty()) }
    // The keys are only built until the opened row is found.
    val keys = if (landed.value) null
    else notesKeys(notes, reminders, state.linkOpen, onlyKind.value, byDay.value, showDone.value, now.longValue, locale, words)
    // Restarts whenever the key list changes, for example when the reminders or notes first
    // arrive. Until the key is present it only waits for the next change.
    LaunchedEffect(keys) {
        if (keys == null) return@LaunchedEffect
        val index = keys.indexOfFirst { it == "note:$open" || it == "reminder:$open" }
        if (index >= 0) {
            landed.value = true
            list.scrollToItem(index)
        }
    }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.notes_title), onBack)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // With no reminders loaded, the offline item appears only when the link is closed;
            // otherwise the shelf is just left out while it loads.
            if (reminders == null) {
                if (!state.linkOpen) item(key = "todo.offline") { NotesEmptyNotConnectedOtherItem() }
            } else {
                item(key = "todo") { Heading(stringResource(R.string.notes_shelf_todo)) }
                item(key = "todo.add") { AddField(R.string.notes_add_reminder, "notes.add_reminder") { actions.addReminder(it) } }
                // Open reminders come first. Done ones follow the toggle only when there are any.
                reminderRows(reminders.open, reminders, locale, clock, words, actions, expanded, now)
                if (reminders.done.isNotEmpty()) {
                    item(key = "todo.done") { DoneToggleItem(reminders.done, showDone) }
                    // Done rows are added only while the toggle is on; notesKeys follows the same
                    // condition.
                    if (showDone.value) reminderRows(reminders.done, reminders, locale, clock, words, actions, expanded, now)
                }
            }
            // With no notes loaded, the list stops here, after the to-do shelf.
            if (notes == null) {
                if (!state.linkOpen) item(key = "notes.offline") { NotesEmptyNotConnectedItem() }
                return@LazyColumn
            }
            item(key = "notes") { NotesShelfNotesHeading() }
            item(key = "notes.add") {
                // NoteList.typed turns the typed line into a title and body; a null answer adds
                // nothing.
                AddField(R.string.notes_add_note, "notes.add_note") { text ->
                    NoteList.typed(text)?.let { actions.addNote(it.title, it.body) }
                }
            }
            // The filter row appears only when at least one kind is present.
            val present = notes.kindsPresent
            if (present.isNotEmpty()) {
                item(key = "notes.filter") { with(NotesFilterRowContent(onlyKind, present, words, byDay)) { invoke() } }
            }
            // An empty query with the chosen kind, so only the kind narrows the notes.
            val shown = notes.matching("", onlyKind.value)
            if (shown.isEmpty) {
                item(key = "notes.empty") { NotesEmptyNothingYetItem() }
                // Nothing matches, so a single empty item ends the list and no pinned or grouped
                // sections follow.
                return@LazyColumn
            }
            val pinned = shown.pinned
            if (pinned.isNotEmpty()) {
                item(key = "notes.pinned") { NotesPinnedHeading() }
                // Pinned notes are listed once, above the groups, and are drawn from the pinned
                // set only.
                noteRows(pinned, notes, locale, words, expanded, fixing, actions, now)
            }
            val rest = shown.unpinned
            // The same unpinned notes are grouped either into days (flattening each day's
            // sections) or into subjects, following the toggle.
            if (byDay.value) {
                for (day in rest.days(now.longValue, locale, words)) {
                    // The day key must match the one notesKeys builds, or an opened note under a
                    // day would be found at the wrong index.
                    item(key = "day:" + day.date) { with(DayHeadingContent(day)) { invoke() } }
                    noteRows(day.sections.flatMap { it.notes }, notes, locale, words, expanded, fixing, actions, now)
                }
            } else {
                for (subject in rest.subjects(words)) {
                    item(key = "subject:" + subject.name) { SubjectHeadingItem(subject) }
                    noteRows(subject.notes, notes, locale, words, expanded, fixing, actions, now)
                }
            }
        }
    }
    // The fix dialog floats over the screen while the fixing id names a note in the list. Its
    // close sets the id back to "".
    notes?.note(fixing.value)?.let { note -> FixNote(note, actions) { fixing.value = "" } }
}

/** The keys [NotesScreen] gives its items, in order, so an opened row can be found. */
private fun notesKeys(
    notes: NoteList?,
    reminders: ReminderList?,
    linkOpen: Boolean,
    onlyKind: String?,
    byDay: Boolean,
    showDone: Boolean,
    now: Long,
    locale: Locale,
    words: NoteWordsRes,
): List<String> = buildList {
    // Must add keys in exactly the order NotesScreen adds items. A new item added there without
    // its key here shifts every later index and scrolls to the wrong row.
    if (reminders != null) {
        add("todo"); add("todo.add")
        reminders.open.forEach { add("reminder:" + it.id) }
        if (reminders.done.isNotEmpty()) {
            add("todo.done")
            if (showDone) reminders.done.forEach { add("reminder:" + it.id) }
        }
    } else if (!linkOpen) {
        add("todo.offline")
    }
    if (notes == null) return@buildList
    add("notes"); add("notes.add")
    // Follows the same kindsPresent test as the filter row item.
    if (notes.kindsPresent.isNotEmpty()) add("notes.filter")
    val shown = notes.matching("", onlyKind)
    // Pinned notes add their heading only when there are any, then one key per note.
    shown.pinned.takeIf { it.isNotEmpty() }?.let { pinned -> add("notes.pinned"); pinned.forEach { add("note:" + it.id) } }
    if (byDay) {
        // Each day adds its heading key and then its notes in section order, as the flattened rows
        // do on screen.
        shown.unpinned.days(now, locale, words).forEach { day -> add("day:" + day.date); day.sections.flatMap { it.notes }.forEach { add("note:" + it.id) } }
    } else {
        shown.unpinned.subjects(words).forEach { s -> add("subject:" + s.name); s.notes.forEach { add("note:" + it.id) } }
    }
}

/**
 * Adds one item per reminder, keyed "reminder:" plus its id, the form notesKeys and the opening
 * search look for. Keys must be unique within the LazyColumn, because Compose rejects duplicate
 * keys.
 */
private fun LazyListScope.reminderRows(
    rows: List<Reminder>,
    list: ReminderList,
    locale: Locale,
    clock: DayClock,
    words: NoteWordsRes,
    actions: NotesActions,
    expanded: MutableState<List<String>>,
    now: MutableLongState,
) {
    // Every reminder shares the same expanded list and clock, so opening one row is seen by all.
    items(rows, key = { "reminder:" + it.id }) { reminder ->
        with(ReminderRowContent(reminder, list, locale, clock, words, actions, expanded, now)) { invoke() }
    }
}

/**
 * Adds one item per note, keyed "note:" plus its id, the form the opening search looks for. Every
 * row shares the expanded and fixing state owned by NotesScreen.
 */
private fun LazyListScope.noteRows(
    rows: List<Note>,
    list: NoteList,
    locale: Locale,
    words: NoteWordsRes,
    expanded: MutableState<List<String>>,
    fixing: MutableState<String>,
    actions: NotesActions,
    now: MutableLongState,
) {
    items(rows, key = { "note:" + it.id }) { note ->
        with(NoteRowContent(note, list, locale, words, expanded, fixing, actions, now)) { invoke() }
    }
}

/** One note: its caption, its title, and, opened, its body and what can be done to it. */
@Composable
fun NoteRow(
    note: Note,
    caption: RowCaption?,
    photos: RowCaption?,
    expanded: Boolean,
    onExpand: () -> Unit,
    onFixWithAi: () -> Unit,
    onPin: () -> Unit,
    onRemove: () -> Unit,
) {
    // The whole column is the tap target that toggles opening; the 44 dp minimum keeps short rows
    // tappable.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .tapClickable("notes.note", ControlKind.SET, note.id, role = Role.Button, onClick = onExpand)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        caption?.let { Caption(it) }
        Text(
            note.title.ifEmpty { note.body },
            color = Palette.ink,
            style = RelayType.rowTitle,
            maxLines = if (expanded) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (expanded) {
            // Blocks are drawn only under a real title, since a note without a title already shows
            // its body as the headline.
            if (note.title.isNotEmpty()) {
                for (block in note.blocks) {
                    // Bullet blocks get a leading dot; every other block is plain text.
                    val text = if (block is Note.Block.Bullet) "• ${block.text}" else block.text
                    Text(text, color = Palette.ink, style = RelayType.body)
                }
            }
            if (note.quote.isNotEmpty()) Text("“${note.quote}”", color = Palette.inkMid, style = RelayType.body)
            if (note.tags.isNotEmpty()) Text(note.tags.joinToString(" · "), color = Palette.inkMid, style = RelayType.meta)
            // The photos caption shows when the row is opened and when it is closed. When opened
            // it sits above the action chips.
            photos?.let { Caption(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionChip(Icons.Outlined.AutoAwesome, stringResource(R.string.notes_fix), "notes.fix", ControlKind.SET, item = note.id, onClick = onFixWithAi)
                ActionChip(
                    Icons.Outlined.Bookmark,
                    stringResource(if (note.isPinned) R.string.notes_unpin else R.string.notes_pin),
                    "notes.pin", ControlKind.SET, item = note.id, onClick = onPin,
                )
                ActionChip(Glyph.delete, stringResource(R.string.notes_remove), "notes.remove", ControlKind.DELETE, item = note.id, onClick = onRemove)
            }
        } else {
            photos?.let { Caption(it) }
        }
    }
}

/** One reminder: its box to tick, its words and when it is due; opened, its detail and acts. */
@Composable
fun ReminderRow(
    reminder: Reminder,
    due: String?,
    caption: RowCaption?,
    canAct: Boolean,
    expanded: Boolean,
    onDone: () -> Unit,
    onExpand: () -> Unit,
    onDo: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .tapClickable("notes.reminder", ControlKind.SET, reminder.id, role = Role.Button, onClick = onExpand)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The new checked value is ignored; onDone is called on every tap, and the caller decides
        // the result from the reminder.
        TrackedCheckbox("notes.reminder.done", ControlKind.SET, reminder.isDone, { onDone() }, item = reminder.id)
        // The top padding lines the text up with the checkbox's larger touch box.
        Column(Modifier.weight(1f).padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                reminder.text,
                color = if (reminder.isDone) Palette.inkMid else Palette.ink,
                style = RelayType.body,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A due time replaces the caption; the caption shows only when no due time is given.
            if (due != null) Text(due, color = Palette.inkMid, style = RelayType.meta)
            else caption?.let { Caption(it) }
            if (expanded) {
                if (reminder.approach.isNotEmpty()) Text(reminder.approach, color = Palette.ink, style = RelayType.body)
                for (step in reminder.steps) Text("• $step", color = Palette.ink, style = RelayType.body)
                for (link in reminder.links) Text(link.label, color = Palette.inkMid, style = RelayType.body)
                if (reminder.quote.isNotEmpty()) Text("“${reminder.quote}”", color = Palette.inkMid, style = RelayType.body)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The Do chip appears only when canAct is true; remove is always offered once
                    // the row is opened.
                    if (canAct) {
                        ActionChip(Icons.Outlined.AutoAwesome, stringResource(R.string.notes_do), "notes.reminder.do", ControlKind.SEND, item = reminder.id, onClick = onDo)
                    }
                    ActionChip(Glyph.delete, stringResource(R.string.notes_remove), "notes.reminder.remove", ControlKind.DELETE, item = reminder.id, onClick = onRemove)
                }
            }
        }
    }
}

/** A chip of a filter row: filled while [selected]. [chosen] tells apart chips that share an id. */
@Composable
fun FilterChip(
    label: String,
    selected: Boolean,
    id: String,
    kind: ControlKind,
    chosen: String? = null,
    onClick: () -> Unit,
) {
    // Selected chips swap ground and ink, so the label stays readable on the filled pill; they are
    // announced as tabs.
    Text(
        label,
        Modifier
            .heightIn(min = 36.dp)
            .clip(CircleShape)
            .background(if (selected) Palette.ink else Palette.surface)
            .tapClickable(id, kind, chosen, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Palette.ground else Palette.ink,
        style = RelayType.meta,
        maxLines = 1,
    )
}

/** The toggle that shows or hides the [count] done ones. */
@Composable
fun DoneToggle(count: Int, shown: Boolean, onTap: () -> Unit) {
    Row(
        Modifier
            .heightIn(min = 44.dp)
            .tapClickable("notes.done", ControlKind.SET, role = Role.Button, onClick = onTap)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), tint = Palette.inkMid)
        // The count goes in as the format argument of the show or hide string.
        Text(stringResource(if (shown) R.string.notes_hide_done else R.string.notes_show_done, count), color = Palette.inkMid, style = RelayType.meta)
    }
}

/** A caption line: its small glyph and its words. */
@Composable
private fun Caption(caption: RowCaption) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(captionGlyph(caption.symbol), null, Modifier.size(14.dp), tint = Palette.inkMid)
        Text(caption.words, color = Palette.inkMid, style = RelayType.meta)
    }
}

/**
 * An exhaustive when over the enum, so a new CaptionGlyph fails to compile until it is given an
 * icon here.
 */
private fun captionGlyph(glyph: CaptionGlyph): ImageVector = when (glyph) {
    CaptionGlyph.HEARD -> Icons.Outlined.Hearing
    CaptionGlyph.EDIT -> Icons.Outlined.Edit
    CaptionGlyph.AI -> Icons.Outlined.AutoAwesome
    CaptionGlyph.APP -> Icons.Outlined.Apps
    CaptionGlyph.WRITE -> Icons.Outlined.Keyboard
    CaptionGlyph.DAY -> Icons.Outlined.CalendarToday
    CaptionGlyph.CLOCK -> Icons.Outlined.Schedule
    CaptionGlyph.PICTURE -> Icons.Outlined.Image
}

/** A field that files what is typed into it when sent, then clears. */
@Composable
private fun AddField(hint: Int, id: String, onAdd: (String) -> Unit) {
    // The draft is saved per id, so the reminder and note fields keep separate text across
    // recreation.
    var text by rememberSaveable(id) { mutableStateOf("") }
    val send = tapped(id, ControlKind.SEND) {
        // Blank input is ignored. Other input is trimmed before filing and then the field is
        // cleared.
        if (text.isNotBlank()) {
            onAdd(text.trim())
            text = ""
        }
    }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        placeholder = { Text(stringResource(hint), color = Palette.inkDim) },
        leadingIcon = { Icon(Icons.Outlined.Description, null, tint = Palette.inkMid) },
        singleLine = true,
        textStyle = RelayType.body,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { send() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Palette.ink,
            unfocusedBorderColor = Palette.line,
            cursorColor = Palette.ink,
        ),
    )
}

/** Rewrites a note by hand: its title and body, kept on its kind and subject. */
@Composable
private fun FixNote(note: Note, actions: NotesActions, onClose: () -> Unit) {
    // Keyed on the note id, so opening the dialog for another note starts from that note's text
    // rather than the last draft.
    var title by remember(note.id) { mutableStateOf(note.title) }
    var body by remember(note.id) { mutableStateOf(note.body) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TrackedTextButton("notes.fix.save", ControlKind.SEND, {
                // The title and body are trimmed, and the kind and subject are passed back
                // unchanged. The dialog then closes, which clears the fixing id.
                actions.editNote(note, title.trim(), body.trim(), note.kind, note.subject)
                onClose()
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TrackedTextButton("notes.fix.cancel", ControlKind.GO, onClose) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.notes_fix), color = Palette.ink, style = RelayType.headline) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true, textStyle = RelayType.body)
                OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), minLines = 3, textStyle = RelayType.body)
            }
        },
        containerColor = Palette.raised,
    )
}
