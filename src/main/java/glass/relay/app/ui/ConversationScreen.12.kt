package glass.relay.app.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Taps
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.Composed
import glass.relay.bridge.conversation.ComposerNote
import glass.relay.bridge.glasses.ImportFailure
import glass.relay.bridge.glasses.ImportState
import glass.relay.bridge.report.AiReportSubject
import glass.relay.bridge.shell.ShellKeyboard
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.delay

// Plain read/write helpers for the screen's mutable state: always through `value`.
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun composerText(state: MutableState<String>): String = state.value

private fun setComposerText(state: MutableState<String>, value: String) {
    state.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MissingSheet(onDismiss: () -> Unit) {
    // The sheet shows only a title; closing it goes through onDismissRequest.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.raised) {
        Text(
            text = stringResource(R.string.sessions_missing_title),
            color = Palette.live,
            style = RelayType.title,
        )
    }
}

private fun setPickedFile(state: MutableState<ChatPictureFile?>, file: ChatPictureFile?) {
    state.value = file
}

private fun onComposerSend(
    send: (String) -> Composed,
    keyboard: KeyboardAway,
    composer: MutableState<String>,
) {
    // The tap is recorded before the send, so refused sends are counted too.
    Taps.submitted("chat.composer")
    // Only Composed.Ready counts as accepted; any other result leaves the composer text in place.
    val accepted = send(composerText(composer)) is Composed.Ready
    if (accepted) setComposerText(composer, "")
    // A refused send keeps the words; the keyboard hides only when ShellKeyboard says so.
    if (ShellKeyboard.dismissesOnSend(accepted)) keyboard.now()
}

/**
 * The words shown for a composer note the bridge will not accept.
 */
@Composable
private fun composerWords(note: ComposerNote): String =
    when (note) {
        // TooLong passes count before limit to the string, for example 812 then 500.
        ComposerNote.Empty -> stringResource(R.string.conversation_nothing_to_send)
        is ComposerNote.TooLong ->
            stringResource(R.string.conversation_too_long, note.count, note.limit)
    }

/**
 * Both flags are set together, so the state and prefs.attachExplained agree afterwards.
 */
private fun onAttachExplained(prefs: RelayPrefs, asked: MutableState<Boolean>) {
    writeFlag(asked, true)
    prefs.attachExplained = true
}

/**
 * Status line for a glasses import; a finished import dismisses itself
 * after four seconds.
 */
@Composable
fun ImportLine(
    state: ImportState,
    onDismiss: () -> Unit,
) {
    val words =
        when (state) {
            // Idle returns before anything is composed, so no line shows and no dismiss timer
            // starts.
            ImportState.Idle -> return
            ImportState.Starting -> stringResource(R.string.import_running)
            is ImportState.Copying -> stringResource(R.string.import_copying_n, state.number)
            is ImportState.Done ->
                if (state.copied == 0) {
                    // A finished import that copied nothing gets its own line rather than a zero
                    // plural.
                    stringResource(R.string.import_up_to_date)
                } else {
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument, so 3 copied files select the form for 3 and print 3.
                    pluralStringResource(R.plurals.import_copied, state.copied, state.copied)
                }
            is ImportState.Failed ->
                stringResource(
                    when (state.why) {
                        ImportFailure.NotConnected -> R.string.import_fault_not_connected
                        ImportFailure.Busy -> R.string.import_fault_busy
                        ImportFailure.Stuck -> R.string.import_fault_stuck
                        ImportFailure.LowBattery -> R.string.import_fault_battery
                        ImportFailure.WifiJoin -> R.string.import_fault_wifi
                        // Cancelled shows the generic failure line.
                        ImportFailure.Cancelled, ImportFailure.Other -> R.string.import_fault_other
                    },
                )
        }
    // A cancelled import is not shown as a fault; every other failure is.
    val wrong = state is ImportState.Failed && state.why != ImportFailure.Cancelled
    if (state is ImportState.Done) {
        // Keyed on the state, so a new Done value restarts the four-second wait, and leaving Done
        // cancels it before onDismiss runs.
        LaunchedEffect(state) {
            delay(4_000)
            onDismiss()
        }
    }
    // Tapping dismisses the line only while the import is not running.
    Text(
        text = words,
        color = if (wrong) Palette.live else Palette.inkMid,
        style = RelayType.meta,
        modifier =
            Modifier.tapClickable(
                "chat.import_line",
                ControlKind.SET,
                enabled = !state.running,
                onClick = onDismiss,
            ),
    )
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setReportSubject(state: MutableState<AiReportSubject?>, value: AiReportSubject?) {
    state.value = value
}

private fun onEmojiText(state: MutableState<String>, value: String) {
    state.value = value
}
