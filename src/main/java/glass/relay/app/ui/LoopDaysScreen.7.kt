package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCheckInDraft
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckInSheet(
    ask: LoopCheckInAsk,
    onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on ask, so a new ask starts with a fresh draft in the Editing phase.
    var draft by remember(ask) { mutableStateOf(LoopCheckInDraft()) }
    var phase by remember(ask) { mutableStateOf<SheetPhase>(SheetPhase.Editing) }
    // Commands that already succeeded. They are kept after a failed attempt and passed to
    // draft.commands on the next save. They reset only when ask changes.
    val completed = remember(ask) { mutableStateListOf<LoopCommand>() }

    // Runs the commands one after another and stops at the first failure.
    fun send(commands: List<LoopCommand>, index: Int) {
        // The index must be within commands. The only caller starts at 0 after checking that the
        // list is not empty.
        val command = commands[index]
        onRun(command) { failure ->
            if (failure != null) {
                // A failure ends the chain: later commands are not sent, and the form shows again
                // with the fault text above the save button.
                phase = SheetPhase.Failed(failure)
                return@onRun
            }
            completed.add(command)
            if (index < commands.lastIndex) {
                // The next command is sent only from inside the previous one's callback, so at
                // most one command is in flight at a time.
                send(commands, index + 1)
            } else {
                phase = SheetPhase.Done
            }
        }
    }

    // Close the sheet shortly after the check-in is saved.
    LaunchedEffect(phase) {
        if (phase == SheetPhase.Done) {
            // If the phase changes or the sheet leaves composition during the 900 ms, the effect
            // is cancelled and onClose is not called from here.
            delay(900)
            onClose()
        }
    }

    TrackScreen("sheet.loop.check_in")

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = Palette.raised,
    ) {
        // While saving and once saved, a single line of text replaces the form. The Failed phase
        // falls through and shows the form again.
        if (phase == SheetPhase.Working) return@ModalBottomSheet SheetWord(R.string.checkin_saving)
        if (phase == SheetPhase.Done) return@ModalBottomSheet SheetWord(R.string.loop_checked_in)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text(
                text = stringResource(R.string.loop_check_in),
                color = Palette.ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )

            // The title depends on whether a priority is set and whether the check-in is for today.
            Section(
                stringResource(
                    when {
                        ask.priority != null && ask.isToday() -> R.string.loop_todays_priority
                        ask.priority != null -> R.string.checkin_yesterdays_priority
                        ask.isToday() -> R.string.checkin_today
                        else -> R.string.loop_yesterday
                    },
                ),
            ) {
                PriorityStar(ask, draft) { draft = it }
            }

            Section(stringResource(R.string.checkin_energy)) {
                // Tapping the selected energy value again clears it to null.
                NumberTiles(
                    range = 1..5,
                    selected = draft.energy,
                    symbol = { it.toString() },
                    onPick = { value ->
                        draft = draft.copy(energy = if (draft.energy == value) null else value)
                    },
                )
            }

            Section(stringResource(R.string.checkin_blocker)) {
                BlockerEditor(draft.blocker) { draft = draft.copy(blocker = it) }
            }

            Section(
                stringResource(
                    if (ask.isToday()) R.string.checkin_sleep_last_night
                    else R.string.checkin_sleep_night_before,
                ),
            ) {
                SleepHours(draft.sleep) { draft = draft.copy(sleep = it) }
            }

            Section(
                stringResource(
                    if (ask.isToday()) R.string.checkin_pulled_today
                    else R.string.checkin_pulled_yesterday,
                ),
            ) {
                AdherenceTiles(
                    draulslands = draft.draulslands,
                    reporter = draft.reporter,
                    onDraulslands = { draft = draft.copy(draulslands = it) },
                    onReporter = { draft = draft.copy(reporter = it) },
                )
            }

            Section(
                stringResource(
                    if (ask.isToday()) R.string.checkin_avoided_today
                    else R.string.checkin_avoided_yesterday,
                ),
            ) {
                AvoidanceTiles { task, on ->
                    draft = draft.copy(avoided = if (on) draft.avoided + task else draft.avoided - task)
                }
            }

            (phase as? SheetPhase.Failed)?.let { failure ->
                Text(text = faultLine(failure.failure), color = Palette.inkMid, fontSize = 14.sp)
            }

            // The button is enabled by draft.command(ask), but a click sends draft.commands(ask,
            // completed). If that list is empty, nothing is sent and the phase stays unchanged.
            PillButton(
                text = stringResource(R.string.checkin_save),
                primary = true,
                enabled = draft.command(ask) != null,
                onClick = {
                    val commands = draft.commands(ask, completed)
                    if (commands.isNotEmpty()) {
                        phase = SheetPhase.Working
                        send(commands, 0)
                    }
                },
                testTag = "loop.checkin.save",
                kind = ControlKind.SEND,
            )
        }
    }
}
