package glass.relay.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.GrowthDay
import glass.relay.bridge.goals.GrowthJournalEntry
import glass.relay.bridge.goals.GrowthJournalRow
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.goals.GrowthWire
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    val context = LocalContext.current
    var entry by remember { mutableStateOf<GrowthJournalEntry?>(null) }
    var fetchResult by remember { mutableStateOf<GrowthResult?>(null) }
    var starting by remember { mutableStateOf(false) }
    var heard by remember { mutableStateOf<GrowthResult?>(null) }
    var editing by remember { mutableStateOf(false) }
    // A successful save in the correction sheet bumps this key, which restarts the effect below
    // and reads the entry again from the wire.
    var editKey by remember { mutableStateOf(0) }
    // Reads the entry again whenever editKey changes.
    LaunchedEffect(editKey) {
        // When journalRead returns null, nothing is sent and the page stays empty with no fault
        // shown.
        GrowthWire.journalRead(row.id)?.let { json ->
            actions.run(json) { r ->
                r.entry.let { e ->
                    if (e == null) {
                        // A reply that reports success but carries no entry is recast as a failure
                        // with the same re and verb, so the page shows a fault instead of staying
                        // blank.
                        fetchResult = r.takeUnless { it.ok } ?: GrowthResult(r.re, r.verb, false)
                    } else {
                        // This clears a fault left by an earlier read once a later read returns an
                        // entry.
                        fetchResult = null
                        entry = e
                    }
                }
            }
        }
    }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar("", onBack = onBack) {
            if (entry != null) {
                Box(
                    Modifier.size(44.dp).tapClickable("growth.journal_edit", ControlKind.GO, role = Role.Button, action = { editing = true }),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Edit, stringResource(R.string.growth_correct_it), tint = Palette.ink) }
            }
        }
        // The delegated var is copied to a local so it can be smart-cast, and every branch below
        // sees one consistent entry.
        val open = entry
        if (open != null) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Without state, an empty today is passed; if no day is resolved, the raw date
                    // string is shown as is.
                    val on = GrowthDay.entry(open.date, state?.today.orEmpty())
                    Text(
                        on?.let { dateText(it.date, if (it.withYear) "EEEEdMMMMy" else "EEEEdMMMM") } ?: open.date,
                        color = Palette.ink,
                        style = RelayType.title,
                    )
                    open.word?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
                }
                if (open.estimate) {
                    Text("\u2248 " + stringResource(R.string.growth_read_from_page), color = Palette.inkMid, style = RelayType.meta)
                }
                if (open.canPlay) {
                    if (starting) {
                        GrowthWorking(R.string.growth_starting)
                    } else {
                        Pill(
                            stringResource(R.string.growth_hear), false, true,
                            entityId = "growth.entry.hear", onKind = ControlKind.SET,
                            action = {
                                GrowthWire.growthAct("growth.hear", open.id, null)?.let { word ->
                                    starting = true
                                    // The previous outcome is cleared so an old fault is not shown
                                    // while the new attempt runs.
                                    heard = null
                                    // starting is reset only in this callback, so the progress
                                    // indicator stays until the run reports back.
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
                if (open.body.isNotEmpty()) {
                    SelectionContainer { Text(open.body, color = Palette.ink, style = RelayType.body) }
                }
                // Each attachment is loaded by its id off the main thread.
                open.attachments.forEach { id ->
                    val bmp by produceState<ImageBitmap?>(null, id) {
                        // produceState is keyed by id, so an image loads again only when its id
                        // changes. It stays null while loading or if loading yields nothing, and
                        // then nothing is drawn.
                        value = withContext(Dispatchers.IO) { GrowthImage.loadEntryImage(context, id) }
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
            // A fault appears here only when no entry has been loaded.
            growthSentence(fetchResult)?.let {
                Box(Modifier.padding(20.dp), contentAlignment = Alignment.TopStart) { GrowthFault(it) }
            }
        }
    }
    // The same copy lets the sheet's onSave capture the entry's id as it was when the sheet
    // opened.
    val current = entry
    // The sheet opens only while an entry is loaded. Dismissing it or failing to save leaves
    // editKey unchanged.
    if (editing && current != null) {
        GrowthTextSheet(
            title = R.string.growth_correct_it,
            body = current.body,
            allowTaken = false,
            onDismiss = { editing = false },
            onSave = { body, _, done ->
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
