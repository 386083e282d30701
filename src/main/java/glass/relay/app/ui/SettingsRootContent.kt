package glass.relay.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.bridge.CaptureState
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.steer.ControlKind

/**
 * The Settings root's recording rows: the record-day switch, Quiet, and, once consent has been
 * given, the row that withdraws it.
 */
@Composable
private fun SettingsRootContent(
    context: Context,
    prefs: RelayPrefs,
    push: (SettingsPage) -> Unit,
    askCapture: TrackedLauncher<Array<String>>,
    quiet: Boolean,
    onQuiet: (Boolean) -> Unit,
    consent: Boolean,
    capturing: State<Boolean>,
    live: State<Boolean>,
    capture: State<CaptureState>,
    withdrawing: MutableState<Boolean>,
) {
    // The switch follows capturing, not live or archiving, so it can be on while the active icon
    // stays unlit.
    ToggleRow(
        Glyph.RecordDay,
        stringResource(R.string.settings_record_day),
        capturing.value,
        testTag = "settings.record_day",
        kind = ControlKind.CONSENT,
        // Lit only while the switch is on, the service is live and it is actually archiving or recording.
        active = capturing.value && live.value && (capture.value.archiving || capture.value.recording),
        activeIcon = Glyph.RecordDayOn,
        onCheckedChange = { on ->
            if (!on) {
                // Switching off stops the service directly, with no consent or permission check.
                RelayCaptureService.stop(context)
            } else if (!prefs.consentGiven) {
                // Without consent, switching on starts nothing and opens the Consent page instead.
                push(SettingsPage.Consent)
            } else {
                // Start straight away when nothing is missing, otherwise ask for what blocks recording.
                val blocking = RelayCaptureService.blockingPermissions(context)
                if (blocking.isEmpty()) RelayCaptureService.start(context, true) else askCapture.launch(blocking.toTypedArray())
            }
        },
    )
    // The caller owns Quiet's state; this row only reports changes through onQuiet.
    ToggleRow(
        Glyph.Quiet,
        stringResource(R.string.settings_quiet),
        quiet,
        testTag = "settings.quiet",
        kind = ControlKind.CONSENT,
        hint = stringResource(R.string.settings_quiet_hint),
        onCheckedChange = onQuiet,
    )
    // The withdraw row only sets withdrawing, and whoever observes that state carries out the
    // withdrawal.
    if (consent) {
        SettingsRow(
            Glyph.StopForGood,
            stringResource(R.string.settings_stop_for_good),
            testTag = "settings.recording.withdraw",
            kind = ControlKind.CONSENT,
            onClick = { withdrawing.value = true },
            chevron = false,
        )
    }
}
