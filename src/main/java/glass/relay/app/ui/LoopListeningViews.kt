package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Stairs
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopAddBack
import glass.relay.bridge.goals.LoopCoachingNote
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopDeletion
import glass.relay.bridge.goals.LoopDeletionSource
import glass.relay.bridge.goals.LoopDeletions
import glass.relay.bridge.goals.LoopHeard
import glass.relay.bridge.goals.LoopHeardKind
import glass.relay.bridge.goals.LoopHeardState
import glass.relay.bridge.goals.LoopList
import glass.relay.bridge.goals.LoopMeasure
import glass.relay.bridge.goals.LoopNumberLabel
import glass.relay.bridge.goals.LoopPhase
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopRoutineRef
import glass.relay.bridge.goals.LoopRoutineRole
import glass.relay.bridge.goals.LoopRoutineTrailing
import glass.relay.bridge.goals.LoopWhen
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.forget
import glass.relay.bridge.goals.hasUnreadCoaching
import glass.relay.bridge.goals.restoreDeletion
import glass.relay.bridge.steer.ControlKind

/** The ear glyph that introduces Heard. */
val HeardGlyph: ImageVector = Icons.Outlined.Hearing

/** The presence-voice glyph that introduces a coaching observation. */
val CoachingGlyph: ImageVector = Icons.Outlined.RecordVoiceOver

/** The scissors that introduce Deletions. */
val DeletedGlyph: ImageVector = Icons.Outlined.ContentCut

/** The return arrow that brings something back. */
val RestoreGlyph: ImageVector = Icons.AutoMirrored.Outlined.Undo

/**
 * Wraps [content] so a long-press opens a menu with a single forget action.
 */
@Composable
fun Forgettable(id: String, forgetId: String, item: String? = null, onForget: () -> Unit, content: @Composable () -> Unit) {
    // Whether the forget menu is open. It is remembered so it survives recomposition, and it
    // resets when this composable leaves the composition.
    val armed = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            // The long-press opens the forget menu; a plain tap does nothing.
            .tapCombinedClickable(id = id, kind = ControlKind.SET, item = item, onLongClick = { armed.value = true }) {},
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Placed inside the same Box as the content, so the menu anchors to the pressed row. It is
        // closed by dismissal or by choosing forget.
        DropdownMenu(expanded = armed.value, onDismissRequest = { armed.value = false }) {
            // The forget action: closes the menu, then calls onForget.
            TrackedDropdownMenuItem(
                id = forgetId,
                kind = ControlKind.DELETE,
                item = item,
                onClick = { armed.value = false; onForget() },
                text = { Text(stringResource(R.string.forget_notifications)) },
            )
        }
    }
}

/** A quiet state line: an ink-mid glyph and words. */
@Composable
private fun QuietStateLine(glyph: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The glyph has no content description because the text beside it carries the meaning.
        Icon(glyph, contentDescription = null, modifier = Modifier.size(16.dp), tint = Palette.inkMid)
        Text(text = text, color = Palette.inkMid, fontSize = 14.sp)
    }
}

/** The word for a heard item's kind, or null when it is unknown. */
@Composable
private fun heardKind(kind: LoopHeardKind): String? = when (kind) {
    LoopHeardKind.Do -> stringResource(R.string.heard_kind_do)
    LoopHeardKind.Remember -> stringResource(R.string.heard_kind_remember)
    LoopHeardKind.Watch -> stringResource(R.string.heard_kind_watch)
    // Unknown returns null so the meta line omits the kind word instead of showing a placeholder.
    LoopHeardKind.Unknown -> null
}

/** The glyph and words for a heard item's state, or null when it is unknown. */
@Composable
private fun heardState(state: LoopHeardState): Pair<ImageVector, String>? = when (state) {
    LoopHeardState.New -> Icons.Outlined.Schedule to stringResource(R.string.heard_state_new)
    LoopHeardState.Handed -> Icons.Outlined.Autorenew to stringResource(R.string.heard_state_handed)
    LoopHeardState.Done -> Icons.Outlined.TaskAlt to stringResource(R.string.heard_state_done)
    LoopHeardState.Dismissed -> Icons.Outlined.Block to stringResource(R.string.heard_state_dismissed)
    // Each known state pairs a glyph with its word so StateLine can draw them together.
    LoopHeardState.Kept -> Icons.Outlined.BookmarkBorder to stringResource(R.string.heard_state_kept)
    LoopHeardState.Unknown -> null
}

/**
 * One heard card: what was heard, its state, and the dismiss it may offer.
 */
@Composable
fun HeardCard(item: LoopHeard, saving: Boolean, failure: LoopResult.Failure?, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Joins the kind word and the clock with " · ", dropping whichever is null. Kind Do with
        // no clock gives just the kind word. With neither, the join is empty and becomes null, so
        // the header row can be skipped.
        val meta = listOfNotNull(heardKind(item.kind), item.clock()).joinToString(" · ").ifEmpty { null }
        // The header row appears when there is meta text or the item is urgent. An urgent item
        // with no meta still gets the glyph and urgent word, with an empty middle text.
        if (meta != null || item.urgent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(HeardGlyph, contentDescription = null, modifier = Modifier.size(16.dp), tint = Palette.inkMid)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = meta ?: "",
                    color = Palette.inkMid,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                )
                // The middle text carries weight(1f), so the urgent word is pushed to the row's
                // end.
                if (item.urgent) {
                    Text(text = stringResource(R.string.heard_urgent), color = Palette.ink, fontSize = 14.sp)
                }
            }
        }
        Text(text = item.what, color = Palette.ink, fontSize = 16.sp)
        // The quoted line, when there is one.
        item.quoteLine?.let { quote ->
            Row(modifier = Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                // A hairline marks the quotation.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .padding(vertical = 2.dp)
                        .background(Palette.line),
                )
                Text(
                    text = quote,
                    color = Palette.inkMid,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        // The result when there is one, otherwise the reason.
        when {
            // A result replaces the reason. The reason shows only when result is null, never both.
            item.result != null -> {
                Text(
                    text = stringResource(R.string.heard_result) + " · " + item.result,
                    color = Palette.inkMid,
                    fontSize = 14.sp,
                )
            }
            else -> {
                item.reason?.let { Text(text = it, color = Palette.inkMid, fontSize = 14.sp) }
            }
        }
        // An Unknown state draws no state line at all.
        heardState(item.state)?.let { (glyph, word) -> QuietStateLine(glyph, word) }
        when {
            // Saving takes precedence, so the dismiss button is hidden while a save is in flight.
            // A dismiss cannot be tapped again until saving clears.
            saving -> {
                Text(text = stringResource(R.string.checkin_saving), color = Palette.inkMid, fontSize = 14.sp)
            }
            item.offersDismiss -> {
                // Dismiss shows only while the item still offers it.
                PillButton(
                    text = stringResource(R.string.heard_dismiss),
                    id = "loop.heard.dismiss", kind = ControlKind.ANSWER, detail = item.id,
                    onClick = { onDismiss() },
                )
            }
        }
        // A failure line shows under either branch, including alongside the saving text.
        failure?.let { Text(text = faultLine(it), color = Palette.inkMid, fontSize = 14.sp) }
    }
}

/**
 * One coaching observation: its source glyph, skill and day, the note
 * itself, and the measurements behind it.
 */
@Composable
fun CoachingCard(note: LoopCoachingNote) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Notes from the glasses wear the glasses glyph; others the coaching glyph.
            Icon(
                if (note.source == LoopCoachingNote.Source.Glasses) Glyph.glasses else CoachingGlyph,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Palette.inkMid,
            )
            Spacer(Modifier.width(8.dp))
            // A note without a skill falls back to the generic coaching title. The weight keeps
            // the day at the row's end.
            Text(text = note.skill ?: stringResource(R.string.review_coaching), color = Palette.inkMid, fontSize = 14.sp, modifier = Modifier.weight(1f))
            note.day()?.let { Text(text = it, color = Palette.inkMid, fontSize = 14.sp) }
        }
        Text(text = note.note, color = Palette.ink, fontSize = 16.sp)
        // Measures render in the note's own order, each with its own title, value and reason.
        for (measure in note.measures) {
            MeasureRow(measure)
        }
    }
}

/**
 * One coaching measurement: its title, its value with the label of where the
 * number came from, and the reason behind it. Without both a value and a
 * label, a dash is shown instead.
 */
@Composable
fun MeasureRow(measure: LoopMeasure) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The yes and no words are resolved here and passed in, so the measure's text follows the
        // current locale.
        val value = measure.valueText(
            yes = stringResource(R.string.measure_yes),
            no = stringResource(R.string.measure_no),
        )
        val shownLabel = measure.shownLabel
        // A dash unless both the value and the shown label exist. With a value of "3" and the
        // Measured label, this reads "3 · " followed by that label's word.
        val number = if (value != null && shownLabel != null) "$value · ${numberLabel(shownLabel)}" else "—"
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = measure.title,
                color = Palette.ink,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            Text(text = number, color = Palette.inkMid, fontSize = 14.sp)
        }
        measure.reason?.let { Text(text = it, color = Palette.inkMid, fontSize = 14.sp) }
    }
}

/** The add-back line, whatever the loop could count. */
@Composable
fun AddBackRow(addBack: LoopAddBack, onClick: (() -> Unit)? = null) {
    // Share puts its counts, percent and the Measured label into one line and leaves numbers null.
    // The other cases use a dash as numbers with a fixed sentence as label.
    val (label, numbers) = when (addBack) {
        is LoopAddBack.Share -> stringResource(R.string.addback_counts, addBack.restored, addBack.deleted) +
            " · " + addBack.percent() + " · " + numberLabel(LoopNumberLabel.Measured) to null
        LoopAddBack.NoneDeleted -> stringResource(R.string.addback_none) to "—"
        LoopAddBack.Uncounted -> stringResource(R.string.addback_uncounted) to "—"
    }
    // The summary joins detail, numbers and label with newlines, and listOfNotNull drops the null
    // numbers. Share therefore shows two lines and the other cases three. The chevron appears only
    // when the row is tappable.
    SettingsRow(
        icon = RestoreGlyph,
        title = stringResource(R.string.addback_title),
        hint = listOfNotNull(
            stringResource(R.string.addback_detail),
            numbers,
            label,
        ).joinToString("\n"),
        id = "loop.deletions",
        kind = ControlKind.GO,
        onClick = onClick,
        chevron = onClick != null,
    )
}

/**
 * One routine row: the loop's own name or the role's default, its schedule,
 * and a glyph chosen by role.
 */
@Composable
fun RoutineRow(ref: LoopRoutineRef, role: LoopRoutineRole) {
    // The loop's own title wins; the role's default string is used only when ownTitle returns
    // null.
    val title = ref.ownTitle(role) ?: stringResource(
        when (role) {
            LoopRoutineRole.Morning -> R.string.routine_morning
            LoopRoutineRole.Evening -> R.string.routine_evening
            LoopRoutineRole.Review -> R.string.routine_review
        },
    )
    // The loop's own schedule words and time, verbatim.
    val detail = when (val t = ref.trailing()) {
        is LoopRoutineTrailing.Time -> when (val w = t.words) {
            is LoopWhen.EveryDay -> stringResource(R.string.routine_every_day, w.time)
            is LoopWhen.Weekdays -> stringResource(R.string.routine_weekdays, w.time)
            is LoopWhen.Weekends -> stringResource(R.string.routine_weekends, w.time)
            is LoopWhen.Days -> stringResource(R.string.routine_days, w.days, w.time)
        }
        LoopRoutineTrailing.Off -> stringResource(R.string.loop_off)
        // Nothing leaves the row without trailing text. Off still shows the off word.
        LoopRoutineTrailing.Nothing -> null
    }
    SettingsRow(
        icon = when (role) {
            LoopRoutineRole.Morning -> Icons.Outlined.WbSunny
            LoopRoutineRole.Evening -> Icons.Outlined.Bedtime
            LoopRoutineRole.Review -> Icons.Outlined.Newspaper
        },
        title = title,
        value = detail,
    )
}

/** The whole-list states: empty, needs an update, or not reachable. */
@Composable
private fun ListGap(list: LoopList<*>, empty: Int, emptyGlyph: ImageVector) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shown and Waiting fall to Unit here, which leaves a blank centred column. The screens
        // handle both cases before calling this.
        when (list) {
            LoopList.Empty -> EmptyState(emptyGlyph, empty)
            LoopList.NeedsUpdate -> EmptyState(Icons.Outlined.SystemUpdate, R.string.loop_needs_update)
            is LoopList.Unknown -> EmptyState(
                if (list.phase == LoopPhase.Failed) Icons.Outlined.ReportProblem else Icons.Outlined.Stairs,
                when (list.phase) {
                    LoopPhase.Offline -> R.string.loop_empty_offline
                    LoopPhase.Unavailable -> R.string.loop_empty_unavailable
                    LoopPhase.Failed -> R.string.loop_empty_failed
                    else -> R.string.loop_empty_off
                },
            )
            else -> Unit
        }
    }
}

/**
 * The coaching notes list, read on open.
 */
@Composable
fun CoachingNotesScreen(
    state: GoalsSession.State,
    onAsk: () -> Unit,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // System back does what the bar's back button does.
    BackHandler(onBack = onBack)

    // Read on open.
    LaunchedEffect(Unit) { onAsk() }
    // Failures by note id.
    val failures = remember { mutableStateOf<Map<String, LoopResult.Failure>>(emptyMap()) }

    Column(Modifier.fillMaxSize().background(Palette.ground), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PushedBar(title = stringResource(R.string.coaching_notes), onBack = onBack)
        // The list state is derived from the loop and link on every recomposition. Nothing is
        // cached here.
        when (val list = LoopList.coaching(state.loop, state.link)) {
            is LoopList.Shown -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
            ) {
                // All notes render inside one keyed item, so the LazyColumn holds a single entry
                // rather than one per note.
                item(key = "notes") { coachingNotesContent(list, state, onRun, failures) }
            }
            // Before the first read: the bar over a blank page.
            LoopList.Waiting -> Box(Modifier.fillMaxSize())
            else -> ListGap(list, R.string.coaching_none, CoachingGlyph)
        }
    }
}

/**
 * The deletions list: the add-back line, then the deleted items when there
 * are any.
 */
@Composable
fun DeletionsScreen(
    state: GoalsSession.State,
    onAsk: () -> Unit,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // System back does what the bar's back button does.
    BackHandler(onBack = onBack)

    // Read on open.
    LaunchedEffect(Unit) { onAsk() }
    // Bring-backs in flight, by deletion id.
    val restoring = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Failures by deletion id.
    val failures = remember { mutableStateOf<Map<String, LoopResult.Failure>>(emptyMap()) }

    Column(Modifier.fillMaxSize().background(Palette.ground), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PushedBar(title = stringResource(R.string.deletions_title), onBack = onBack)
        // Derived from the same loop and link as the coaching list, through the deletions view.
        when (val list = LoopList.deletions(state.loop, state.link)) {
            is LoopList.Shown -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                val deletions = list.content
                // The add-back line is always the first item whenever the list is shown, even with
                // no deleted items.
                item(key = "addback") { deletionsAddBackContent(deletions) }
                // The items, when there are any or some are still unread.
                if (deletions.items.isNotEmpty() || deletions.unreadItems > 0) {
                    // onAsk is passed down as well as onRun. The remembered restoring and failures
                    // states are shared with every row.
                    item(key = "items") { deletionsItemsContent(deletions, onRun, onAsk, restoring, failures) }
                }
            }
            // Before the first read: the bar over a blank page.
            LoopList.Waiting -> Box(Modifier.fillMaxSize())
            else -> ListGap(list, R.string.deletions_none, DeletedGlyph)
        }
    }
}

/**
 * One deletion: the deleted text, its source and day, whether it was
 * restored, and the bring-back action while it is still deleted.
 */
@Composable
private fun DeletionRow(
    deletion: LoopDeletion,
    saving: Boolean,
    failure: LoopResult.Failure?,
    onBringBack: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = deletion.what, color = Palette.ink, fontSize = 16.sp)
        // Card is matched with `is`, unlike the other sources, and any Card gives the same words.
        // As in the heard header, an unknown source and a missing day leave trace null, and no
        // line is drawn.
        val trace = listOfNotNull(
            when (deletion.source) {
                is LoopDeletionSource.Card -> stringResource(R.string.deletion_from_card)
                LoopDeletionSource.Person -> stringResource(R.string.deletion_you_asked)
                LoopDeletionSource.Unknown -> null
            },
            deletion.day(),
        ).joinToString(" · ").ifEmpty { null }
        if (trace != null) Text(text = trace, color = Palette.inkMid, fontSize = 14.sp)
        // Exactly one state line is always shown, restored or deleted.
        if (deletion.isRestored) {
            QuietStateLine(RestoreGlyph, stringResource(R.string.deletion_restored))
        } else {
            QuietStateLine(DeletedGlyph, stringResource(R.string.deletion_deleted))
        }
        // The loop's restore note, verbatim, when it gives one.
        deletion.restoreWhy?.let { Text(text = it, color = Palette.inkMid, fontSize = 14.sp) }
        when {
            // Saving hides bring-back, as dismiss is hidden on heard cards. A restored row offers
            // no action at all.
            saving -> {
                Text(text = stringResource(R.string.checkin_saving), color = Palette.inkMid, fontSize = 14.sp)
            }
            !deletion.isRestored -> {
                PillButton(
                    text = stringResource(R.string.deletion_bring_back),
                    id = "loop.deletion.bring_back", kind = ControlKind.SET, detail = deletion.id,
                    onClick = { onBringBack() },
                )
            }
        }
        // The failure line is independent of saving and restored state.
        failure?.let { Text(text = faultLine(it), color = Palette.inkMid, fontSize = 14.sp) }
    }
}

/**
 * Every coaching note, newest first. A long press forgets a note; a failed forget is noted under
 * it. The unread line follows when the loop holds notes it has not sent.
 */
@Composable
private fun coachingNotesContent(
    list: LoopList.Shown<List<LoopCoachingNote>>,
    state: GoalsSession.State,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    failures: MutableState<Map<String, LoopResult.Failure>>,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        for (note in list.content) {
            Forgettable(
                id = "loop.coaching.note",
                forgetId = "loop.coaching.forget",
                item = note.id,
                onForget = {
                    failures.value -= note.id
                    onRun(LoopWire.forget("coaching", id = note.id)) { failure ->
                        if (failure != null) failures.value += note.id to failure
                    }
                },
            ) { CoachingCard(note) }
            failures.value[note.id]?.let { Text(text = faultLine(it), color = Palette.inkMid, fontSize = 14.sp) }
        }
        if (state.loop?.hasUnreadCoaching == true) {
            Text(text = stringResource(R.string.heard_unread), color = Palette.inkMid, fontSize = 14.sp)
        }
    }
}

/** The add-back line of the deletions, as its own group. */
@Composable
private fun deletionsAddBackContent(deletions: LoopDeletions) {
    DaysGroup { AddBackRow(deletions.addBack) }
}

/**
 * The deleted items, each with its bring-back. A bring-back shows as saving until it is answered;
 * a failed one is noted under its row, a done one reads the loop again.
 */
@Composable
private fun deletionsItemsContent(
    deletions: LoopDeletions,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    onAsk: () -> Unit,
    restoring: MutableState<Set<String>>,
    failures: MutableState<Map<String, LoopResult.Failure>>,
) {
    DaysGroup {
        for (deletion in deletions.items) {
            DeletionRow(
                deletion = deletion,
                saving = deletion.id in restoring.value,
                failure = failures.value[deletion.id],
                onBringBack = {
                    val restore = LoopWire.restoreDeletion(deletion.id)
                    if (restore != null && deletion.id !in restoring.value) {
                        restoring.value += deletion.id
                        failures.value -= deletion.id
                        onRun(restore) { failure ->
                            restoring.value -= deletion.id
                            if (failure != null) failures.value += deletion.id to failure else onAsk()
                        }
                    }
                },
            )
        }
        if (deletions.unreadItems > 0) {
            Text(
                text = stringResource(R.string.heard_unread),
                modifier = Modifier.padding(vertical = 12.dp),
                color = Palette.inkMid,
                fontSize = 14.sp,
            )
        }
    }
}
