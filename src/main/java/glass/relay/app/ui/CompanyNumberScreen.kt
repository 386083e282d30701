/*
 * Shows and edits the company line: the screen loads the line, the owner's phone and whether a box
 * is owned off the main thread, then shows the number section, call-handling settings when a
 * number exists, and the screening note. All screen state lives in remembered MutableState holders
 * made in CompanyNumberScreen and passed down to the child composables and suspend helpers, which
 * write results back so Compose recomposes. Each settings change follows one path: busy set,
 * change saved on IO, answer shown through showAnswer, line read again on success. Releasing the
 * number needs a confirmation dialog first, and the screening note is fetched through
 * onAskScreenNote and stored through onPutScreenNote.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.bridge.people.LineAnswer
import glass.relay.bridge.people.LineChange
import glass.relay.bridge.people.LineLookup
import glass.relay.bridge.people.LineRoute
import glass.relay.bridge.people.LineSentence
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The company number: the number itself (or the way to get one), releasing it, how calls to it
 * are handled, and the note Relay screens unknown callers with.
 */
@Composable
internal fun CompanyNumberScreen(
    state: PeopleSession.State,
    onAskScreenNote: () -> Unit,
    onPutScreenNote: (String) -> Unit,
    onBack: () -> Unit,
) {
    // A system back press calls the same onBack that is given to PushedBar.
    BackHandler(onBack = onBack)
    val app = RelayApplication.from(LocalContext.current)
    val scope = rememberCoroutineScope()
    // Shared busy flag: LineSettings sets it around each save and disables its toggles and save
    // button while it is true; it is also handed to the line content and the release call.
    val busy = remember { mutableStateOf(false) }
    val confirmingRelease = remember { mutableStateOf(false) }
    // Stays false until the first load has written every other value, so content can tell "not
    // loaded yet" from "loaded with no line".
    val loaded = remember { mutableStateOf(false) }
    val hasBox = remember { mutableStateOf(false) }
    val ownerPhone = remember { mutableStateOf<String?>(null) }
    val refused = remember { mutableStateOf(false) }
    val sentence = remember { mutableStateOf<LineSentence?>(null) }
    val known = remember { mutableStateOf<LineLookup?>(null) }

    // Keyed on Unit, so this runs once each time the screen enters composition. The load runs on
    // Dispatchers.IO, and its results are written back in the effect's own context.
    LaunchedEffect(Unit) {
        onAskScreenNote()
        val (line, number, owns) = withContext(Dispatchers.IO) { loadCompanyNumber(app) }
        known.value = line
        ownerPhone.value = number
        hasBox.value = owns
        (line as? LineLookup.Refused)?.let { sentence.value = it.sentence; refused.value = true }
        // Set after the other holders have been written, so content that sees loaded as true also
        // sees the loaded values.
        loaded.value = true
    }
    // Stays null until the load finishes, or when the lookup carries no line.
    val line = known.value?.line

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar("Company number", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // CompanyNumberLineContent returns a composable lambda that is invoked right away; it
            // gets every state holder so it can run the lookup or ask for release itself.
            CompanyNumberLineContent(
                line, scope, app, busy, confirmingRelease, loaded, hasBox, ownerPhone, refused, sentence, known,
            ).invoke()
            // Call-handling settings appear only once the loaded line has a number.
            if (line != null && line.hasNumber) {
                LineSettings(line, busy, refused, sentence, known, app)
            }
            // The screening section is hidden while state.screenNote is null.
            state.screenNote?.let { note -> ScreenNote(note, onPutScreenNote) }
        }
    }

    // The dialog shows while confirmingRelease is true; this screen only ever clears the flag, and
    // the holder is passed to CompanyNumberLineContent.
    if (confirmingRelease.value) {
        TrackAlert("alert.line.release")
        // Confirm clears the flag before launching, so the dialog closes at once while the release
        // runs in the screen's scope; cancel and dismiss only clear the flag.
        AlertDialog(
            onDismissRequest = { confirmingRelease.value = false },
            confirmButton = {
                TrackedTextButton("line.release.confirm", ControlKind.DELETE, onClick = {
                    confirmingRelease.value = false
                    scope.launch { companyNumberRelease(busy, app, refused, sentence, known) }
                }, content = LineReleaseButtonLabel)
            },
            dismissButton = {
                TrackedTextButton("line.release.cancel", ControlKind.GO, onClick = { confirmingRelease.value = false }) {
                    Text(stringResource(R.string.people_cancel))
                }
            },
            title = LineReleaseConfirmText,
            text = { Text(stringResource(R.string.line_release_message), color = Palette.inkMid, style = RelayType.body) },
            containerColor = Palette.raised,
        )
    }
}

/** How calls to the number are handled: recorded, contacts ringing through, the caller name shown. */
@Composable
private fun LineSettings(
    line: glass.relay.bridge.people.RelayLine,
    busy: MutableState<Boolean>,
    refused: MutableState<Boolean>,
    sentence: MutableState<LineSentence?>,
    known: MutableState<LineLookup?>,
    app: RelayApplication,
) {
    // This scope belongs to LineSettings, so saves still running are cancelled if the settings
    // leave composition.
    val scope = rememberCoroutineScope()
    // Keyed on line.displayName: a re-read that brings a new name resets the field, while edits
    // survive recomposition as long as the name stays the same.
    var name by remember(line.displayName) { mutableStateOf(line.displayName) }
    // Each change is saved on IO with busy set around the call, then the answer is shown for the
    // SETTINGS route.
    val save: (LineChange) -> Unit = { change ->
        scope.launch {
            busy.value = true
            val answer = withContext(Dispatchers.IO) { companyNumberSave(app, change) }
            busy.value = false
            showAnswer(refused, sentence, answer, LineRoute.SETTINGS)
            // The line is read again only on success; the new value in known gives a new line,
            // which re-keys the name field.
            if (answer.ok) known.value = withContext(Dispatchers.IO) { companyNumberRead(app) }
        }
    }
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Group {
            // Each toggle sends a LineChange with only its own field set.
            ToggleRow(
                Icons.Outlined.FiberManualRecord, stringResource(R.string.line_record_calls), line.recordCalls,
                "line.record_calls", ControlKind.SET, enabled = !busy.value,
            ) { save(LineChange(recordCalls = it)) }
            Divided(1)
            ToggleRow(
                Icons.Outlined.Contacts, stringResource(R.string.line_contacts_ring), line.contactsRing,
                "line.contacts_ring", ControlKind.SET, enabled = !busy.value,
            ) { save(LineChange(contactsRing = it)) }
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.line_caller_name)) },
        )
        // Enabled only when the trimmed text differs from the stored name: with displayName "Desk"
        // and typed "Desk ", the trim matches and the button stays disabled.
        PillButton(
            stringResource(R.string.line_save),
            enabled = !busy.value && name.trim() != line.displayName,
            onClick = { save(LineChange(displayName = name)) },
            id = "line.caller_name.save",
            kind = ControlKind.FIELD,
        )
    }
}

/** The note Relay answers unknown callers with. */
@Composable
private fun ScreenNote(note: String, onPut: (String) -> Unit) {
    // Keyed on note: once a stored note comes back through state, typed resets to it and the save
    // button turns off again.
    var typed by remember(note) { mutableStateOf(note) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Group {
            SettingsRow(Icons.Outlined.Shield, stringResource(R.string.line_screening), value = null)
        }
        Text(stringResource(R.string.line_screening_hint), color = Palette.inkMid, style = RelayType.body)
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
        )
        // Unlike the caller name, this compares the text exactly, without trimming.
        PillButton(
            stringResource(R.string.line_save),
            enabled = typed != note,
            onClick = { onPut(typed) },
            id = "line.screen_note.save",
            kind = ControlKind.FIELD,
        )
    }
}

/** Shows a line answer: refused or not, and its sentence for [route]. */
internal fun showAnswer(
    refused: MutableState<Boolean>,
    sentence: MutableState<LineSentence?>,
    answer: LineAnswer,
    route: LineRoute,
) {
    // Both holders are written on every call, so a later success overwrites an earlier refusal.
    refused.value = !answer.ok
    sentence.value = answer.sentence(route)
}

/** Gets a number: one purchase, then the line read again until it has one. */
internal suspend fun CompanyNumberLookup(
    busy: MutableState<Boolean>,
    app: RelayApplication,
    refused: MutableState<Boolean>,
    sentence: MutableState<LineSentence?>,
    known: MutableState<LineLookup?>,
) = negotiateCompanyLine(busy, app, refused, sentence, known, ::showAnswer)
