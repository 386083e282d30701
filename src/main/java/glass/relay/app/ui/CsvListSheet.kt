/*
 * Shows a bottom sheet that gathers the details for importing a CSV of people into a list, then
 * uploads the picked file and shows how the import went. The form fields live in remembered state,
 * and `CrmList.ready` decides from them whether the file picker can be opened. When a file comes
 * back, the picker callback freezes the form into a `Form` snapshot and reads the file off the
 * main thread with `readCapped` and `fileName`. It then hands everything to `onUpload` and keeps
 * the returned id. That id is looked up in `state.imports` on each recomposition, and once an
 * entry exists `Outcome` replaces the form.
 */
package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.people.ConsentBasis
import glass.relay.bridge.people.CrmList
import glass.relay.bridge.people.ImportState
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.people.Temperature
import glass.relay.bridge.steer.ControlKind
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Import a CSV of people into a list. The member creates (or reuses) a list by name,
 * says whether it's WARM or COLD (cold needs a consent basis and a note on where the
 * people came from), attests the import is lawful, then picks a CSV. The import's
 * outcome is read back from the session.
 */
@Composable
fun CsvListSheet(
    state: PeopleSession.State,
    onUpload: suspend (fields: (String) -> JSONObject?, fileName: String, bytes: ByteArray) -> String?,
    onClose: () -> Unit,
) {
    // The context is captured here so the picker callback can use it later to read the picked URI
    // through its content resolver.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A null `listId` means "create a new list named `listName`"; a non-null one means an existing
    // list was picked.
    var listId by remember { mutableStateOf<String?>(null) }
    var listName by remember { mutableStateOf("") }
    var temperature by remember { mutableStateOf(Temperature.WARM) }
    var consentBasis by remember { mutableStateOf<ConsentBasis?>(null) }
    var sourceNote by remember { mutableStateOf("") }
    var lawful by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var importId by remember { mutableStateOf<String?>(null) }
    // Holds a string resource id rather than text, so the message is resolved with
    // `stringResource` when the form is drawn.
    var refusal by remember { mutableStateOf<Int?>(null) }

    // If the session has no `crm` yet, this is an empty list, and only the "new list" choice is
    // drawn.
    val audiences = state.crm?.lists.orEmpty()
    // Stays null until `onUpload` returns an id and the session has an entry for that id; from
    // then on, this drives the outcome view.
    val import = importId?.let { state.imports[it] }
    // Worked out again on every recomposition, so the choose-file button enables or disables as
    // soon as any form field changes.
    val canPick = CrmList.ready(
        listId, listName, temperature, consentBasis, sourceNote, lawful,
    )

    // The picker hands back a content:// URI; the bytes and the file's own name are
    // read from it and sent along with a snapshot of the form.
    val picker = rememberTrackedLauncher(
        "picker.files.people_import", ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberTrackedLauncher
        // Clears any message left over from an earlier unreadable pick before this attempt starts.
        refusal = null
        // Snapshots the form at pick time, so edits made while the file is read and uploaded do
        // not change what the `fields` lambda builds.
        val (id, name, temp, basis, note, attested) =
            Form(listId, listName, temperature, consentBasis, sourceNote, lawful)
        // `sending` is not set until the bytes are read, so the form stays visible and editable
        // during the read.
        scope.launch {
            val bytes = withContext(Dispatchers.IO) { readCapped(context, uri) }
            // A null result covers both a stream the resolver could not open and any exception
            // while reading.
            if (bytes == null) {
                refusal = R.string.csv_unreadable
                return@launch
            }
            sending = true
            try {
                // A null return leaves `importId` null, so the form is shown again once `sending`
                // drops. `fileName` is queried inside the argument list, and `leads.csv` is used
                // when the provider gives no usable name.
                importId = onUpload(
                    { ref -> CrmList.importPut(id, name, ref, temp, basis, note, attested) },
                    withContext(Dispatchers.IO) { fileName(context, uri) } ?: "leads.csv", bytes,
                )
            } finally {
                // Runs even if `onUpload` throws, so the sheet is not left stuck on the sending
                // text with dismissal blocked.
                sending = false
            }
        }
    }
    TrackScreen("sheet.people.csv_import")
    // Dismissing is ignored while an upload is in flight.
    val dismiss: () -> Unit = { if (!sending) onClose() }

    // Skipping the partially expanded state means the sheet opens fully, so the whole form shows
    // at once.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.ground,
    ) {
        // The padding order matters: `imePadding` keeps the text fields above the keyboard, and
        // the scroll lets the tall cold-list form fit on small screens.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .imePadding().navigationBarsPadding()
                .padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.csv_title), style = RelayType.title, color = Palette.ink)

            // The branches are checked in order: a known import outranks `sending`, so the outcome
            // replaces the sending text as soon as the session reports the id.
            when {
                // An import is running or just finished — show its outcome.
                import != null -> Outcome(import, onDone = onClose)

                sending -> Text(
                    stringResource(R.string.csv_sending),
                    style = RelayType.body, color = Palette.inkMid,
                )

                else -> {
                    // The list, by name — a new one or one they already have.
                    Choice(stringResource(R.string.csv_new_list), listId == null,
                        "leads.import.list_new", ControlKind.SET) { listId = null }
                    // Picking an existing list copies its name into `listName`. Switching back to
                    // "new list" keeps that name in the field.
                    for (audience in audiences) {
                        Choice(audience.name, listId == audience.id,
                            "leads.import.list_pick", ControlKind.SET, audience.id) {
                            listId = audience.id
                            listName = audience.name
                        }
                    }
                    // The name field appears only for a new list, because an existing list already
                    // supplies its name.
                    if (listId == null) {
                        Field(listName, stringResource(R.string.csv_list_name)) { listName = it }
                    }

                    // Warm or cold; cold needs a consent basis and a source note.
                    Text(stringResource(R.string.csv_warm_or_cold), style = RelayType.rowTitle, color = Palette.inkMid)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (t in Temperature.entries) {
                            // Each pill's `Box` has weight 1, so the temperature options split the
                            // row evenly whatever their count.
                            Box(Modifier.weight(1f)) {
                                PillButton(tempName(t.wire), primary = temperature == t,
                                    enabled = true, onClick = { temperature = t },
                                    id = "people.csv.temp", kind = ControlKind.SET, detail = t.wire)
                            }
                        }
                    }
                    // The basis and note are only shown for COLD. Values entered earlier stay in
                    // state after switching back to WARM, and they are still passed to `ready` and
                    // `importPut`.
                    if (temperature == Temperature.COLD) {
                        BasisMenu(consentBasis) { consentBasis = it }
                        Field(sourceNote, stringResource(R.string.csv_where_from), 2) { sourceNote = it }
                    }

                    // The lawful-attest gate.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .tapClickable("people.csv.csv_list_sheet.csv_lawful",
                                ControlKind.CONSENT, role = Role.Checkbox) { lawful = !lawful },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (lawful) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
                            null, Modifier.size(20.dp), Palette.ink,
                        )
                        Text(stringResource(R.string.csv_lawful), style = RelayType.body, color = Palette.ink)
                    }

                    // Shown only after a pick whose bytes could not be read; the next pick clears
                    // it.
                    refusal?.let { Text(stringResource(it), style = RelayType.body, color = Palette.ink) }

                    // The three MIME types accept CSV files that providers label in different
                    // ways.
                    PillButton(stringResource(R.string.csv_choose_file), primary = true,
                        enabled = canPick, onClick = {
                            picker.launch(arrayOf("text/csv", "text/comma-separated-values", "application/csv"))
                        },
                        id = "people.csv.choose_file", kind = ControlKind.CONSENT)
                }
            }
        }
    }
}

/** The import's outcome — totals plus any rows skipped — and, once it's finished, the
 *  way out. */
@Composable
private fun Outcome(state: ImportState, onDone: () -> Unit) {
    // `failed` shows the session's own error text when there is one, and otherwise falls back to
    // the unreadable-file message. Any state other than `done` or `failed` reads as still in
    // progress.
    val line = when (state.state) {
        "done" -> stringResource(R.string.csv_result, state.added, state.merged, state.skipped)
        "failed" -> state.error ?: stringResource(R.string.csv_unreadable)
        else -> stringResource(R.string.csv_reading)
    }
    Text(line, style = RelayType.body, color = Palette.ink)
    // Each skipped row is listed with its row number and reason, under the totals line.
    for (row in state.skippedRows) {
        Text(stringResource(R.string.csv_row, row.row, row.why),
            style = RelayType.meta, color = Palette.inkMid)
    }
    // The way out depends on `isDone`, not on the `state` string above it.
    if (state.isDone) {
        PillButton(stringResource(R.string.feed_done), primary = true, enabled = true,
            onClick = onDone, id = "people.csv.done", kind = ControlKind.GO)
    }
}

/** A tappable choice row with a checkbox. */
@Composable
private fun Choice(label: String, selected: Boolean, tag: String, kind: ControlKind, wire: String? = null, onClick: () -> Unit) {
    // The row is announced as a radio button even though it draws a checkbox icon. `wire`, when
    // given, is passed on to `tapClickable` with the tag.
    Row(
        modifier = Modifier.fillMaxWidth().tapClickable(tag, kind, wire, role = Role.RadioButton, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (selected) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
            null, Modifier.size(20.dp), Palette.ink,
        )
        Text(label, style = RelayType.body, color = Palette.ink)
    }
}

/** A filled text field that shows its placeholder while empty. */
@Composable
private fun Field(value: String, placeholder: String, lines: Int = 1, onChange: (String) -> Unit) {
    // The placeholder is drawn under the text field in the same `Box`, and only while the value is
    // empty, so it never overlaps typed text.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.lift).padding(12.dp)) {
        if (value.isEmpty()) Text(placeholder, style = RelayType.body, color = Palette.inkMid)
        // With `lines` of 1 the field is single-line. Otherwise it starts at `lines` rows and
        // grows to at most 6; for example, the source note uses 2, so it spans 2 to 6 rows.
        BasicTextField(
            value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
            textStyle = RelayType.body.copy(color = Palette.ink), singleLine = lines == 1,
            maxLines = if (lines == 1) 1 else 6, minLines = lines, cursorBrush = SolidColor(Palette.ink),
        )
    }
}

/** The consent basis as a tap-menu. */
@Composable
private fun BasisMenu(basis: ConsentBasis?, onChoose: (ConsentBasis) -> Unit) {
    // The open/closed flag is local to the menu, so the parent only ever learns the chosen basis.
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier.fillMaxWidth().tapClickable("people.csv.basis_menu.crm_why_email",
                ControlKind.SET, role = Role.Button) { open = true },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the chosen basis in words, or a prompt when none is chosen yet. The weight
            // pushes the choose/change hint to the far end.
            Text(basis?.let { basisName(it) } ?: stringResource(R.string.crm_why_email), style = RelayType.body, color = Palette.ink, modifier = Modifier.weight(1f))
            Text(stringResource(if (basis == null) R.string.csv_choose else R.string.csv_change), style = RelayType.body, color = Palette.inkMid)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (b in ConsentBasis.entries) {
                TrackedDropdownMenuItem(
                    id = "leads.consent.choose", kind = ControlKind.CONSENT,
                    text = { Text(basisName(b), style = RelayType.body, color = Palette.ink) },
                    onClick = { open = false; onChoose(b) },
                    item = b.name.lowercase(),
                )
            }
        }
    }
}

/** Read the picked file's bytes, stopping once past the 20 MB cap so an oversized
 *  file is never read in full. Null when unreadable. */
internal fun readCapped(context: android.content.Context, uri: Uri): ByteArray? = try {
    // If `openInputStream` returns null, `?.use` yields null, so an unopenable URI returns null
    // just like an exception does.
    context.contentResolver.openInputStream(uri)?.use { input ->
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        // The cap is checked before each read, so up to one extra 64 KiB buffer can land past 20
        // MiB. A 30 MiB file stops at 20 MiB plus one buffer, so a result longer than 20 MiB means
        // the file was cut off, not read whole.
        while (out.size() <= 20 * 1024 * 1024) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        // For an empty file this returns an empty array, not null.
        out.toByteArray()
    }
} catch (_: Exception) {
    null
}

/** The picked file's own name, as the provider reports it; null when missing or blank. */
private fun fileName(context: android.content.Context, uri: Uri): String? = try {
    // This asks only for the display name column. A cursor with no rows, or a null or blank name,
    // gives null.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null }
} catch (_: Exception) {
    // Any provider failure here just drops the name, and the caller then falls back to its default
    // name.
    null
}

/** The form as it stood when the file was picked. */
private data class Form(
    val listId: String?,
    val name: String,
    val temperature: Temperature,
    val basis: ConsentBasis?,
    val note: String,
    val lawful: Boolean,
)

/** Why the owner may email a cold list, in words. */
internal fun basisName(basis: ConsentBasis): String = when (basis) {
    /**
     * This `when` is an expression over the enum, so adding a `ConsentBasis` entry will not
     * compile until it gets its own wording here.
     */
    ConsentBasis.EXPRESS -> "They said yes"
    ConsentBasis.IMPLIED_PURCHASE -> "They bought from me"
    ConsentBasis.IMPLIED_INQUIRY -> "They asked me something"
    ConsentBasis.IMPLIED_PUBLICATION -> "Their address is published for business"
    ConsentBasis.IMPLIED_DISCLOSED -> "They gave me their address"
}
