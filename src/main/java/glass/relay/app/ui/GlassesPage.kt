/*
 * Builds the glasses settings page in Compose from the link status that `application.glasses`
 * publishes, a one-time storage reading and the glasses' sound levels. Sound levels are read when
 * the page first runs, again each time the link connects or drops, and again after every sound
 * change that lands, which goes through `settle`. Rows that act on the glasses are enabled only
 * while the link is connected, and copying is also off while talking runs on this phone. `Nearby`
 * runs its own `GlassesFinder` while it is shown and merges what it finds with glasses heard
 * before into a list. Tapping a row in that list saves that device as the pair and starts the
 * link, and forgetting clears the saved name, stops the link and drops the page's sound state.
 */
package glass.relay.app.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.BluetoothSearching
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.SdStorage
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.telemetry.TrackedOutlinedButton
import glass.relay.app.telemetry.TrackedSlider
import glass.relay.app.voice.GlassesFinder
import glass.relay.app.voice.rememberHeardGlasses
import glass.relay.bridge.DiskProbe
import glass.relay.bridge.TransportProvider
import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.glasses.GlassesNearby
import glass.relay.bridge.glasses.GlassesSoundFault
import glass.relay.bridge.glasses.GlassesSounds
import glass.relay.bridge.glasses.GlassesVolumes
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.storage.GlassesStorageWords
import glass.relay.bridge.storage.StorageReading
import glass.relay.bridge.voice.AudioInputPort
import glass.relay.bridge.voice.TalkOnThisPhone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.roundToInt

/** The glasses page: battery, storage and sound of the paired glasses, the glasses nearby, and a way
 *  to forget the pair. */
@Composable
fun GlassesPage() {
    val context = LocalContext.current
    val application = remember { context.applicationContext as RelayApplication }
    val prefs = remember { RelayPrefs(context) }

    val glasses = application.glasses
    val status by glasses.status.collectAsStateWithLifecycle()

    // Gates the settings group and the forget group; the nearby list below is shown whether or not
    // a pair is saved.
    val paired = rememberGlassesPaired()

    // True when talking runs on this phone rather than through the glasses: copying is then off and
    // the nearby list says so instead of listing devices.
    val walkie_off = !TalkOnThisPhone.holdsGlasses(prefs.talkOnThisPhone)
    // Keys the link-start effect below and the enabled state of the volume, beep and copy rows, so
    // all of them follow each connect and drop.
    val linked = status.link == AIGlassesLink.Connected
    val scope = rememberCoroutineScope()

    // Starts as `Reading`, so the storage row shows "—" until the probe below returns.
    var storage by remember { mutableStateOf<StorageReading>(StorageReading.Reading) }

    // Runs once while the page stays composed. A transport that is not a `DiskProbe` is handed to
    // `read` as null through the safe cast.
    LaunchedEffect(Unit) {
        val t = TransportProvider.get(context)
        storage = StorageReading.read(t as? DiskProbe)
    }

    // The glasses' own sound levels, and the fault the last change raised, if any.
    var volumes by remember { mutableStateOf<GlassesVolumes?>(null) }
    // A null fault means the last change landed, or no change has been made yet; forgetting the
    // pair also resets it to null.
    var soundFault by remember { mutableStateOf<GlassesSoundFault?>(null) }

    // Reads and writes the glasses' sound settings through the link.
    val sounds = remember {
        // The three lambdas read `glasses` when they are called, not when remembered, so the
        // remembered helper always checks the current connection rather than the one seen at first
        // composition.
        GlassesSounds(
            { glasses.status.value.connected },
            { glasses.volumes() },
            { glasses.setVolumes(it) }
        )
    }

    // Records how a sound change went; when it landed, the levels are read back from the glasses.
    fun settle(fault: GlassesSoundFault?) {
        // A failed change keeps the old levels, so the rows still show what the glasses last
        // reported. A change that landed is followed by a fresh read on the IO dispatcher, so the
        // rows show what the glasses actually applied.
        soundFault = fault
        if (fault == null) {
            scope.launch { volumes = withContext(Dispatchers.IO) { glasses.volumes() } }
        }
    }

    // Start the link and read the levels again whenever it connects or drops.
    LaunchedEffect(linked) {
        // Runs on first composition and on every flip of `linked`, so `start` is called again
        // after a drop as well as after a connect.
        glasses.start()
        volumes = withContext(Dispatchers.IO) { glasses.volumes() }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        if (paired) {
            Group {
                BatteryRow(status)

                // Always shows "—"; this row has no click action and reads nothing.
                SettingsRow(
                    Icons.Outlined.PhotoLibrary, stringResource(R.string.glasses_page_on_glasses),
                    value = "—"
                )

                StorageRow(storage)

                VolumeRow(volumes, enabled = linked) { percent ->
                    scope.launch { settle(withContext(Dispatchers.IO) { sounds.setMedia(percent, volumes) }) }
                }
                // Shows off and stays disabled until levels have been read and the link is up.
                ToggleRow(
                    icon = Icons.Outlined.NotificationsActive, label = stringResource(R.string.glasses_page_beeps),
                    checked = volumes?.beepsOn ?: false, tag = "glasses.beeps", kind = ControlKind.SET,
                    enabled = volumes != null && linked,
                    onChange = { on -> scope.launch { settle(withContext(Dispatchers.IO) { sounds.setBeeps(on) }) } },
                )
                // Why the last sound change did not land.
                soundFault?.let { fault -> FaultLine(stringResource(fault.words())) }

                // Needs both a live link and talking routed through the glasses.
                CopyRow(enabled = linked && !walkie_off)

                // The disk warning, only when there is one to show.
                (storage as? StorageReading.Read)
                    ?.let { GlassesStorageWords.shown(it.assessment.freeBytes) }
                    ?.let { FaultLine(storageWords(it)) }
            }
        }

        // Always composed, so the finder runs whether or not a pair is saved.
        Nearby(prefs, status, walkie_off)

        if (paired) {
            Group {
                SettingsRow(
                    Icons.Outlined.Delete, stringResource(R.string.glasses_page_forget),
                    id = "glasses.forget", kind = ControlKind.ACCOUNT,
                    onClick = {
                        prefs.glassesName = null
                        glasses.stop()
                        volumes = null
                        soundFault = null
                    },
                )
            }
        }
    }
}

/**
 * The `when` has no `else`, so it must cover every fault kind, and a new kind will not compile
 * until it is mapped here.
 */
private fun GlassesSoundFault.words(): Int = when (this) {
    GlassesSoundFault.NotConnected -> R.string.glasses_sound_not_connected
    GlassesSoundFault.CannotSet -> R.string.glasses_sound_cannot_set
    GlassesSoundFault.DidNotChange -> R.string.glasses_sound_did_not_change
    GlassesSoundFault.DidNotSay -> R.string.glasses_sound_did_not_say
}

@Composable
private fun BatteryRow(status: AIGlassesStatus) {
    // The charging wording is used only when `charging` is true and a percent is known; a null or
    // false `charging` shows `batteryText` as it is.
    val right =
        if (status.charging == true && status.batteryPercent != null) stringResource(R.string.glasses_charging, status.batteryText)
        else status.batteryText
    SettingsRow(Icons.Outlined.BatteryFull, stringResource(R.string.glasses_page_battery), value = right)
}

@Composable
private fun StorageRow(storage: StorageReading) {
    // Divides by 2^30, so 5,368,709,120 free bytes show as "5.0"; the default locale picks the
    // decimal separator.
    val right = when (storage) {
        is StorageReading.Read ->
            stringResource(R.string.glasses_page_free_gb, "%.1f".format(Locale.getDefault(), storage.assessment.freeBytes / 1073741824.0))
        else -> "—"
    }
    SettingsRow(Icons.Outlined.SdStorage, stringResource(R.string.glasses_page_storage), value = right)
}

/** The glasses' music volume as a slider, or "—" while no level is known. A level is handed to
 *  [onCommit] only when a drag ends. */
@Composable
private fun VolumeRow(volumes: GlassesVolumes?, enabled: Boolean, onCommit: (Int) -> Unit) {
    val words = stringResource(R.string.glasses_page_volume)
    // No slider while levels are unknown or `showsSlider` is false; the row then shows "—".
    if (volumes == null || !volumes.showsSlider) {
        SettingsRow(Icons.AutoMirrored.Outlined.VolumeUp, words, value = "—")
        return
    }
    // Holds the thumb position during a drag. It is keyed on `volumes`, so a new reading that
    // differs drops any leftover drag, and while it is null the slider shows `musicCurrent`.
    var dragged by remember(volumes) { mutableStateOf<Float?>(null) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .alpha(if (enabled) 1f else 0.4f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.AutoMirrored.Outlined.VolumeUp, null, Modifier.size(22.dp), tint = Palette.ink)
        Column(Modifier.weight(1f)) {
            Text(text = words, color = Palette.ink, style = RelayType.rowTitle)
            // The range comes from the glasses' own limits, so the committed value is a level in
            // their range, not necessarily 0 to 100.
            TrackedSlider(
                id = "glasses.volume", kind = ControlKind.FIELD,
                value = dragged ?: volumes.musicCurrent.toFloat(), onValueChange = { dragged = it },
                enabled = enabled,
                valueRange = volumes.musicMin.toFloat()..volumes.musicMax.toFloat(),
                onValueChangeFinished = {
                    // Nothing was dragged, so there is nothing to commit.
                    dragged?.let { onCommit(it.roundToInt()) }
                },
                colors = SliderDefaults.colors(
                    thumbColor = Palette.ink, activeTrackColor = Palette.ink, inactiveTrackColor = Palette.line,
                ),
            )
        }
    }
}

// Starts copying from the glasses. Greyed out and without an action while disabled or while a copy runs.
@Composable
private fun CopyRow(enabled: Boolean) {
    val context = LocalContext.current
    val imports = remember { (context.applicationContext as RelayApplication).imports }
    val copy = rememberImportTap(context.applicationContext as RelayApplication)
    // Read from the shared import state, so a copy started elsewhere also turns this row into
    // "copying".
    val copying = imports.state.collectAsState().value.running
    // `takeIf` hands a null action while disabled or copying; the alpha dims the row only for
    // `enabled`, not for a running copy.
    SettingsRow(
        Icons.Outlined.Download, stringResource(R.string.glasses_page_copy),
        id = "glasses.sync", kind = ControlKind.CONSENT,
        onClick = copy.takeIf { enabled && !copying },
        value = if (copying) stringResource(R.string.glasses_page_copying) else null,
        modifier = Modifier.alpha(if (enabled) 1f else 0.4f),
    )
}

/** The glasses around the phone and a way to pair each. The finder runs while this is shown. Without
 *  the Bluetooth permission the page says so and offers the app's system settings. */
@Composable
private fun Nearby(prefs: RelayPrefs, status: AIGlassesStatus, walkie_off: Boolean) {
    val context = LocalContext.current
    val app = remember { context.applicationContext as RelayApplication }
    // Remembered for as long as `Nearby` stays composed; it is started and stopped only by the
    // effect below.
    val finder = remember { GlassesFinder(context) }
    val glassesno = finder.found.collectAsState().value
    val headsets = finder.headsets.collectAsState().value
    val bonded = finder.bonded.collectAsState().value
    val connected = finder.connected.collectAsState().value
    // Glasses heard before are looked for only while the finder can run and has found nothing.
    val asleep = rememberHeardGlasses(!walkie_off && !finder.needsPermission && glassesno.isEmpty())

    // Recomputed only when one of the four lists changes, while `marked` is rebuilt on each
    // recomposition because the saved name and the link can change without them.
    val offered = remember(headsets, asleep, bonded, connected) { GlassesNearby.offered(headsets, asleep, bonded, connected) }
    // How each candidate is listed against the saved pair and the live link.
    val marked = GlassesNearby.listed(offered, prefs.glassesName, status.connected)

    // The finder runs while this is composed and stops when it leaves.
    DisposableEffect(Unit) { finder.start(); onDispose { finder.stop() } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.glasses_page_nearby),
            modifier = Modifier.padding(horizontal = 16.dp), color = Palette.inkMid,
            style = RelayType.meta,
        )
        Group {
            // The branches are checked in order: routing to this phone hides both the permission
            // notice and the device list, and a missing permission hides the list.
            when {
                // Talking runs on this phone: say so instead of listing devices.
                walkie_off -> Text(
                    text = stringResource(R.string.glasses_page_talking),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = Palette.inkMid, style = RelayType.body,
                )
                // No Bluetooth permission: say so and offer the app's system settings.
                finder.needsPermission -> Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Icon(Icons.Outlined.Bluetooth, null, Modifier.size(22.dp), tint = Palette.ink)
                        Text(text = stringResource(R.string.glasses_page_bluetooth_off), color = Palette.ink, style = RelayType.body)
                    }
                    TrackedOutlinedButton(
                        id = "glasses.open_settings", kind = ControlKind.LEAVE,
                        onClick = { runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.glasses_page_open_settings))
                    }
                }
                marked.isEmpty() -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(Icons.AutoMirrored.Outlined.BluetoothSearching, null, Modifier.size(22.dp), tint = Palette.ink)
                    Column(Modifier.weight(1f)) {
                        Text(text = stringResource(R.string.glasses_page_looking), color = Palette.ink, style = RelayType.rowTitle)
                        Text(text = stringResource(R.string.glasses_page_hold_near), color = Palette.inkMid, style = RelayType.meta)
                    }
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Palette.inkMid, strokeWidth = 2.dp)
                }
                else -> marked.forEach { sighting ->
                    PairRow(sighting, trailing = sighting.trailing(prefs.glassesName, status, walkie_off)) {
                        // Saves the name together with the address `addressToKeep` picks for this
                        // sighting, then starts the link, then records that a pair was saved.
                        prefs.choosePair(sighting.name, GlassesNearby.addressToKeep(sighting))
                        app.glasses.start()
                        FirstConversationModel.of(context).pairSaved()
                    }
                }
            }
        }
    }
}

/** One nearby device; tapping it saves it as the pair. */
@Composable
private fun PairRow(sighting: AudioInputPort, trailing: String?, onTap: () -> Unit) = SettingsRow(
    icon = Glyph.glasses, title = sighting.name,
    id = "glasses.pair", onClick = onTap, kind = ControlKind.ACCOUNT,
    value = trailing, item = sighting.name,
)

/** The link state shown beside the saved pair, or null for any other device. */
@Composable private fun AudioInputPort.trailing(saved: String?, status: AIGlassesStatus, walkie_off: Boolean): String? {
    // Only the row whose name equals the saved pair gets a status; any other row, or every row
    // when nothing is saved, shows none.
    if (saved == null || this.name != saved) return null

    return when (status.link) {
        AIGlassesLink.Connecting, AIGlassesLink.Looking -> stringResource(R.string.glasses_page_connecting)
        // While talking runs on this phone, the connected pair shows no status.
        AIGlassesLink.Connected -> if (walkie_off) null else stringResource(R.string.glasses_page_connected)
        AIGlassesLink.Off -> null
    }
}

/** A short warning line under the rows. */
@Composable
private fun FaultLine(words: String) = Text(
    text = words,
    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    color = Palette.live, style = RelayType.body,
)
