/*
 * Renders the wake-word settings section: a listening toggle, an optional status line, and a
 * voice-recognition toggle. Listening changes go only through the turn callback; this composable
 * never writes listening itself. The status text comes from WakeScreen.line, using the live
 * status, prefs.quiet and what WakeScreen.listeningFor reports for the enrolled name and phrase.
 * Switching recognition on only raises confirmingVoice and leaves voiceprintOn for the caller to
 * set.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.wake.VoiceprintStore
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.wake.WakeScreen
import glass.relay.bridge.wake.WakeStatus

@Composable
private fun WakeWordContent(context: Context, prefs: RelayPrefs, status: State<WakeStatus>, listening: MutableState<Boolean>, voiceprintOn: MutableState<Boolean>, confirmingVoice: MutableState<Boolean>, phrase: String, enrolled: String, configured: Boolean, turn: (Boolean) -> Unit) {
    // Disabled unless configured is true, so listening cannot be switched on before setup.
    ToggleRow(Icons.Outlined.Hearing, stringResource(R.string.wake_screen_listening), listening.value, "wake.listening", ControlKind.CONSENT, onChange = { turn(it) }, enabled = configured)
    // Whether to show the line depends on the toggle value, while its wording uses
    // status.value.listening, so the toggle and the reported state can differ for a moment.
    if (WakeScreen.showsLine(listening.value, enrolled)) Text(lineText(WakeScreen.line(status.value.listening, prefs.quiet, status.value.decision, WakeScreen.listeningFor(enrolled, phrase))), Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), color = Palette.inkMid, style = RelayType.body)
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Palette.line)
    // Turning voice recognition on asks for confirmation first; turning it off forgets every stored voiceprint.
    ToggleRow(Icons.Outlined.RecordVoiceOver, stringResource(R.string.wake_screen_recognise_voice), voiceprintOn.value, "wake.recognise_voice", ControlKind.CONSENT, hint = stringResource(R.string.wake_screen_recognise_voice_hint), onChange = { given -> if (given) confirmingVoice.value = true else { VoiceprintStore(context).forgetEveryone(); voiceprintOn.value = false } })
}
