package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Thermostat
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.glasses.GlassesFacts
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.settings.AdvancedGlassesRows
import glass.relay.bridge.steer.ControlKind

/**
 * The Glasses group body of Advanced settings: the device identity, status and temperature rows,
 * then the software-update row, which opens a file picker. The update row is dimmed and has no
 * click action until the glasses are connected.
 */
class AdvancedGlassesGroupContent(
    private val prefs: RelayPrefs,
    private val connected: Boolean,
    private val picker: TrackedLauncher<Array<String>>,
    private val facts: MutableState<GlassesFacts>,
    private val status: State<AIGlassesStatus>,
) {
    /**
     * Reading both State values here makes the rows recompose whenever facts or status change.
     */
    @Composable
    operator fun invoke() {
        // Software and model show "—" until the glasses report them; Wi-Fi and temperature
        // always show "—".
        val f = facts.value
        val s = status.value
        SettingsRow(Icons.Outlined.Download, stringResource(R.string.advanced_glasses_software), f.software ?: "—")
        SettingsRow(Icons.Outlined.Memory, stringResource(R.string.advanced_glasses_model), f.model ?: "—")
        // Wi-Fi and temperature rows are placeholders that never read facts or status.
        SettingsRow(Icons.Outlined.Wifi, stringResource(R.string.advanced_glasses_wifi), "—")
        // The glasses' Bluetooth address as stored in the prefs.
        SettingsRow(
            Icons.Outlined.Bluetooth,
            stringResource(R.string.advanced_glasses_bluetooth),
            prefs.glassesAddress ?: "—",
        )
        // The link state is turned into display words by linkWords.
        SettingsRow(Icons.Outlined.Link, stringResource(R.string.advanced_glasses_status), linkWords(s.link))
        SettingsRow(
            Icons.Outlined.Face,
            stringResource(R.string.advanced_glasses_worn),
            // Three-state: "—" while unknown, otherwise yes/no.
            s.worn?.let { stringResource(if (it) R.string.advanced_glasses_yes else R.string.advanced_glasses_no) }
                ?: "—",
        )
        SettingsRow(Icons.Outlined.Thermostat, stringResource(R.string.advanced_glasses_temperature), "—")

        // Shown only when AdvancedGlassesRows allows it, with the argument fixed to false here.
        if (AdvancedGlassesRows.offersSoftwareUpdate(false)) {
            SettingsRow(
                icon = Icons.Outlined.Download,
                title = stringResource(R.string.glasses_update_row),
                id = "advanced.software.update",
                kind = ControlKind.INSTALL,
                onClick = if (connected) ({ picker.launch(arrayOf("*/*")) }) else null,
                modifier = Modifier.alpha(if (connected) 1f else 0.4f),
            )
        }
    }
}
