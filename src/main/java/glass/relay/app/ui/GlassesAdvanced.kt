/*
 * Shows the glasses' advanced settings group and runs the firmware update flow. A picked document
 * is read into a Pending state shown in a bottom sheet. Install re-reads the glasses facts, checks
 * the file, then runs the installer while its progress is mirrored into the sheet. One nullable
 * UpdateState, written by the picker handler, the install coroutine and the sheet's close action,
 * decides what the sheet shows; null means the sheet is closed. Shared helpers turn link, update
 * and storage values into localized strings and find a picked file's display name.
 */
package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.glasses.GlassesFacts
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedOutlinedButton
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.glasses.AIGlasses
import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.FirmwareFault
import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.glasses.SdkUpdate
import glass.relay.bridge.glasses.SoftwareFile
import glass.relay.bridge.glasses.UpdateState
import glass.relay.bridge.glasses.UpdateWords
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.storage.GlassesStorageWords
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Glasses → Advanced: what the glasses are running, and the firmware update sheet.
 */
@Composable
fun AdvancedGlassesGroup() {
    val context = LocalContext.current
    val glasses = RelayApplication.from(context).glasses
    val prefs = remember { RelayPrefs(context) }
    // The State holder is kept alongside the delegated value below, because the group content is
    // handed the State object itself rather than a snapshot of it.
    val statusState = glasses.status.collectAsStateWithLifecycle()
    val status by statusState
    // Only Connected counts; Connecting, Looking and Off all leave this false.
    val connected = status.link == AIGlassesLink.Connected
    // The picker handler and the install run in this scope, so both are cancelled once this
    // composable leaves the composition.
    val scope = rememberCoroutineScope()

    // Facts read off the glasses, read again whenever the link changes.
    val factsState = remember { mutableStateOf(GlassesFacts()) }
    // The delegate is used for reads and writes here, while factsState itself goes to the group
    // content, so both see the same facts.
    var facts by factsState
    // The effect also runs on first composition; if the link changes again before a read finishes,
    // that read is cancelled and a new one starts, so a stale result never overwrites a newer one.
    LaunchedEffect(status.link) { facts = withContext(Dispatchers.IO) { AdvancedGlassesFacts(glasses)() } }

    // The update sheet, or null when closed.
    var update by remember { mutableStateOf<UpdateState?>(null) }
    // The install started from the sheet, so a second tap while it runs starts nothing.
    var installJob by remember { mutableStateOf<Job?>(null) }

    // A null uri means the chooser returned nothing and is ignored; a chosen uri is read and
    // checked in a coroutine, whose result opens the sheet as Pending or Failed.
    val picker = rememberTrackedLauncher(
        screen = "picker.files.firmware",
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) scope.launch { handlePickedUri(context, uri, update = { update = it }) }
    }

    Group {
        AdvancedGlassesGroupContent(prefs, connected, picker, factsState, statusState)()
    }

    // The sheet exists only while update is non-null, so closing it is done by setting update back
    // to null.
    update?.let { state ->
        SoftwareUpdateSheet(
            state = state,
            facts = facts,
            status = status,
            onInstall = { file ->
                if (installJob?.isActive != true) installJob = scope.launch {
                    // Read the facts again before checking the file against them.
                    facts = withContext(Dispatchers.IO) { InstallGlassesFacts(glasses)() }
                    // The facts were just re-read, so the model is current. Battery comes from
                    // glasses.status.value rather than the composed status, which may be stale
                    // inside this lambda. Whether the link can carry the image is asked now.
                    val refusal = SdkUpdate.refusal(
                        file = file,
                        canCarryWifiImage = glasses.canUpdateSoftware(),
                        deviceModel = facts.model,
                        batteryPercent = glasses.status.value.batteryPercent,
                    )
                    // A file can pass the refusal check and still not be a WifiImage; it then
                    // fails with CannotUpdateHere. Returning here skips the facts refresh at the
                    // end.
                    if (refusal != null || file !is SoftwareFile.WifiImage) {
                        update = UpdateState.Failed(file.name, refusal?.words ?: UpdateWords.CannotUpdateHere)
                        return@launch
                    }
                    // Running at 0 is set before the blocking install starts, so the sheet leaves
                    // Pending at once and its install button is gone.
                    update = UpdateState.Running(file.name, 0)
                    // runInstall holds an IO thread until the installer returns; progress reaches
                    // the sheet through the lambda, not through this call's result.
                    val result = withContext(Dispatchers.IO) {
                        runInstall(context, file, glasses, scope) { update = it }
                    }
                    // Any failed result becomes the generic Refused words, whatever the
                    // installer's cause was. The facts are then re-read after success and failure
                    // alike.
                    update = if (result.isSuccess) UpdateState.Done(file.name)
                    else UpdateState.Failed(file.name, UpdateWords.Refused)
                    // Read the facts again after the install.
                    facts = withContext(Dispatchers.IO) { InstallRefreshFacts(glasses)() }
                }
            },
            onClose = { update = null },
        )
    }
}

// ---- Firmware update ---------------------------------------------------------------

@Composable
private fun SoftwareUpdateSheet(
    state: UpdateState,
    facts: GlassesFacts,
    status: AIGlassesStatus,
    onInstall: (SoftwareFile) -> Unit,
    onClose: () -> Unit,
) {
    // Swipe-dismiss is refused unless the state allows dismissing.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || state.dismissible },
    )
    // Swiping and the dismiss request are both gated by state.dismissible, so while a state
    // forbids dismissing, swipes, outside taps and back presses leave the sheet open.
    TrackScreen("sheet.advanced.software_update")
    ModalBottomSheet(
        onDismissRequest = { if (state.dismissible) onClose() },
        sheetState = sheetState,
        containerColor = Palette.ground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Running is the only state with no button, so while it lasts the sheet can close only
            // through a dismiss that the state allows.
            when (state) {
                is UpdateState.Pending -> {
                    Header(title = stringResource(R.string.glasses_update_title), subtitle = state.file.name)
                    SettingsRow(
                        icon = Icons.Outlined.Download,
                        title = stringResource(R.string.glasses_update_for),
                        value = (state.file as? SoftwareFile.Image)?.image?.targetModel ?: "—",
                    )
                    // A null model, for example before the first facts read completes, shows a
                    // dash.
                    SettingsRow(
                        icon = Icons.Outlined.Memory,
                        title = stringResource(R.string.glasses_update_on_these),
                        value = facts.model ?: "—",
                    )
                    // The charge row is left out entirely when the battery percent is unknown.
                    status.batteryPercent?.let {
                        SettingsRow(
                            icon = Icons.Outlined.BatteryFull,
                            title = stringResource(R.string.glasses_update_charge),
                            value = "$it%",
                        )
                    }
                    Text(
                        text = stringResource(R.string.glasses_update_restart_note),
                        color = Palette.inkMid,
                        style = RelayType.body,
                    )
                    // Done closes the sheet without installing; the install button hands the
                    // pending file to onInstall, which ignores the tap while an install job is
                    // active.
                    Buttons(
                        extra = {
                            TrackedOutlinedButton(
                                id = "advanced.firmware_install",
                                kind = ControlKind.GO,
                                onClick = { onInstall(state.file) },
                            ) { Text(stringResource(R.string.advanced_glasses_firmware_install)) }
                        },
                        main = { DoneButton(onClose) },
                    )
                }

                is UpdateState.Running -> {
                    Header(title = stringResource(R.string.glasses_update_updating), subtitle = state.name)
                    // The percent is mapped to 0..1, so 45 becomes 0.45. The lambda form reads the
                    // value when drawing.
                    LinearProgressIndicator(
                        progress = { state.percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Palette.ink,
                        trackColor = Palette.line,
                    )
                    Text(
                        text = stringResource(R.string.glasses_update_percent, state.percent),
                        color = Palette.inkMid,
                        style = RelayType.meta,
                    )
                }

                is UpdateState.Done -> {
                    Header(title = stringResource(R.string.glasses_update_updated), subtitle = state.name)
                    Text(
                        text = stringResource(R.string.glasses_update_restarting),
                        color = Palette.inkMid,
                        style = RelayType.body,
                    )
                    Buttons(extra = null, main = { DoneButton(onClose) })
                }

                is UpdateState.Failed -> {
                    // An empty subtitle makes Header draw the title alone, so no file name is
                    // shown for failures.
                    Header(title = stringResource(R.string.glasses_update_not_installed), subtitle = "")
                    Text(
                        text = updateWords(state.words),
                        color = Palette.live,
                        style = RelayType.body,
                    )
                    Buttons(extra = null, main = { DoneButton(onClose) })
                }
            }
        }
    }
}

@Composable
private fun Header(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = title, color = Palette.ink, style = RelayType.headline)
        // The subtitle is one line, ellipsized, and left out when empty.
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                color = Palette.inkMid,
                style = RelayType.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun Buttons(extra: (@Composable () -> Unit)?, main: @Composable () -> Unit) {
    // With End arrangement and main drawn first, Done sits to the left of the extra button and
    // both are pushed to the right edge; the 8 dp gap appears only when extra is present.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        main()
        if (extra != null) {
            Spacer(Modifier.width(8.dp))
            extra()
        }
    }
}

// ---- Shared wording -----------------------------------------------------------------

/** The state of the link to the glasses, in words. */
@Composable
internal fun linkWords(link: AIGlassesLink): String = stringResource(
    when (link) {
        AIGlassesLink.Connected -> R.string.advanced_glasses_connected
        // Connecting and Looking share one wording.
        AIGlassesLink.Connecting, AIGlassesLink.Looking -> R.string.advanced_glasses_connecting
        AIGlassesLink.Off -> R.string.advanced_glasses_not_connected
    },
)

/** Why an update was not installed, in words. */
@Composable
fun updateWords(words: UpdateWords): String = when (words) {
    // The when is exhaustive over UpdateWords. Only ForModel passes a value, its target, into its
    // string; CouldNotRead and Unreadable are matched by type but format no arguments.
    UpdateWords.NotASoftwareFile -> stringResource(R.string.glasses_update_not_a_file)
    UpdateWords.Damaged -> stringResource(R.string.glasses_update_damaged)
    UpdateWords.CouldNotReadFile -> stringResource(R.string.glasses_update_could_not_read_file)
    UpdateWords.Restart -> stringResource(R.string.glasses_update_restart)
    UpdateWords.RefusedLeaveOnCharge -> stringResource(R.string.glasses_update_refused_charge)
    UpdateWords.NeedsCharge -> stringResource(R.string.glasses_update_needs_charge)
    UpdateWords.DifferentModel -> stringResource(R.string.glasses_update_different_model)
    UpdateWords.Refused -> stringResource(R.string.glasses_update_refused)
    UpdateWords.SamePart -> stringResource(R.string.glasses_update_same_part)
    is UpdateWords.ForModel -> stringResource(R.string.glasses_update_for_model, words.target)
    is UpdateWords.CouldNotRead -> stringResource(R.string.glasses_update_could_not_read)
    is UpdateWords.Unreadable -> stringResource(R.string.glasses_update_unreadable)
    UpdateWords.CannotUpdateHere -> stringResource(R.string.glasses_update_cannot_here)
    UpdateWords.ModelUnknown -> stringResource(R.string.glasses_update_model_unknown)
}

/** The button that closes the update sheet. */
@Composable
internal fun DoneButton(onClose: () -> Unit) {
    TrackedOutlinedButton(
        id = "advanced.firmware_done",
        kind = ControlKind.GO,
        onClick = onClose,
    ) { Text(stringResource(R.string.common_done)) }
}

/**
 * Sizes are formatted with the platform's short file-size formatter, which follows the device
 * locale.
 */
@Composable
fun storageWords(sentence: GlassesStorageWords.Sentence): String {
    val context = LocalContext.current
    return when (sentence) {
        is GlassesStorageWords.Sentence.Free -> stringResource(
            R.string.glasses_storage_free,
            Formatter.formatShortFileSize(context, sentence.freeBytes),
        )
        is GlassesStorageWords.Sentence.FreeWithVideo -> stringResource(
            R.string.glasses_storage_free_video,
            Formatter.formatShortFileSize(context, sentence.freeBytes),
            sentence.minutes.toInt(),
        )
        GlassesStorageWords.Sentence.VideoOff -> stringResource(R.string.glasses_storage_video_off)
        GlassesStorageWords.Sentence.PlugIn -> stringResource(R.string.glasses_storage_plug_in)
    }
}

/** The picked file's display name, falling back to the last path segment, then "file". */
internal fun displayName(context: Context, uri: Uri): String =
    runCatching {
        // A null cursor or an empty one gives null, and any exception from the query is caught, so
        // the chain falls back to the uri's last path segment and then to the literal "file".
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"

/** Reads the picked file and offers it for install, or says why it cannot be. */
private suspend fun handlePickedUri(context: Context, uri: Uri, update: (UpdateState?) -> Unit) {
    // The name is found first so that read and parse failures can still name the file.
    val name = displayName(context, uri)
    val data = withContext(Dispatchers.IO) {
        // The whole file is read into memory. A null stream and a read exception both end as null,
        // which becomes CouldNotReadFile.
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    }
    if (data == null) {
        update(UpdateState.Failed(name, UpdateWords.CouldNotReadFile))
        return
    }
    // wifiImages = true lets Wi-Fi images be opened. A FirmwareFault supplies its own words; any
    // other failure falls back to CouldNotReadFile.
    update(
        SoftwareFile.open(name, data, wifiImages = true).fold(
            onSuccess = { UpdateState.Pending(it) },
            onFailure = { UpdateState.Failed(name, (it as? FirmwareFault)?.words ?: UpdateWords.CouldNotReadFile) },
        ),
    )
}

/** Installs through [SoftwareInstaller], handing each state it reports to [update]. */
private fun runInstall(
    context: Context,
    file: SoftwareFile,
    glasses: AIGlasses,
    scope: CoroutineScope,
    update: (UpdateState) -> Unit,
): Result<Unit> {
    // A local state the installer writes into; it starts at Running 0 to match the state the
    // caller has just set.
    val running = mutableStateOf<UpdateState>(UpdateState.Running(file.name, 0))
    // snapshotFlow emits whenever running.value changes to a new value, and the collector,
    // launched in the caller's scope, forwards each one to update.
    val shown = scope.launch { snapshotFlow { running.value }.collect { update(it) } }
    return try {
        // The installer runs synchronously on the calling thread, and its Result is returned as
        // is.
        SoftwareInstaller(context, file, glasses, scope, running)()
    } finally {
        // The collector is cancelled whether the installer returns or throws; the caller then
        // replaces the last shown state with Done or Failed.
        shown.cancel()
    }
}
