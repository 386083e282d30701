/*
 * Renders the screen that shows a user's loop of days, and the cards, rows, fields and sheet it is
 * built from. On entry the screen asks for the loop, then uses LoopPhase.of to choose between an
 * empty box, a scrolling list filled by loopContent, and an off-state. Over all of these it lays a
 * modal check-in sheet whenever an ask is held in state. Per-screen state is remembered once at
 * the top and handed down to the list: faults, pending decisions, dismissals and the current hour.
 * Commands leave through callbacks that report a failure, or null for success. The priority field
 * and the check-in sheet lock their controls while a command is in flight and show faultLine text
 * when one fails.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopPhase
import glass.relay.bridge.goals.LoopResult
import kotlinx.coroutines.delay
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import glass.relay.bridge.goals.LoopAdjustmentRef
import glass.relay.bridge.goals.LoopExperimentState
import glass.relay.bridge.goals.LoopState
import glass.relay.bridge.goals.adjustmentAwaiting
import glass.relay.bridge.goals.hasUnreadCoaching
import glass.relay.bridge.goals.hasUnreadExperiments
import glass.relay.bridge.goals.hasUnreadHeard
import glass.relay.bridge.goals.heardToday
import glass.relay.bridge.goals.latestCoaching
import glass.relay.bridge.goals.proposedExperiments
import glass.relay.bridge.goals.runningExperiments
import glass.relay.bridge.goals.shownDeletions
import glass.relay.bridge.goals.teardownRow
import java.time.LocalTime
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import glass.relay.bridge.goals.LoopDay
import glass.relay.bridge.steer.ControlKind
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import java.util.Locale
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import glass.relay.app.telemetry.Taps
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.LoopWire
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableStateListOf
import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.goals.LoopCheckInDraft
import androidx.annotation.StringRes
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.material3.DropdownMenu
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.bridge.goals.LoopNumberLabel
import glass.relay.bridge.goals.LoopOutcome
import glass.relay.bridge.goals.LoopExperiment
import glass.relay.bridge.goals.LoopExperimentDecision

/**
 * Entry composable for the screen; the caller owns every callback. onAsk requests the loop. onRun
 * executes a LoopCommand and passes a failure to its second argument. onTurn(true) is what the
 * off-state's turn-on action calls. The onOpen* lambdas default to no-ops, so a caller can leave
 * any of those targets unwired.
 */
@Composable
fun LoopDaysScreen(
    state: GoalsSession.State,
    onAsk: () -> Unit,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    onTurn: (Boolean) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onOpenCard: (String) -> Unit = {},
    onOpenFloors: () -> Unit = {},
    onOpenCoaching: () -> Unit = {},
    onOpenDeletions: () -> Unit = {},
) {
    // Sends the system back gesture to onBack while this screen is composed, the same callback the
    // top bar's back action receives.
    BackHandler(onBack = onBack)

    // Ask for the loop once on entry.
    LaunchedEffect(Unit) { onAsk() }

    // These holders are created once with remember at screen level and passed down to loopContent.
    // They survive recompositions, and they are not lost when a LazyColumn item scrolls out of
    // view and is disposed. The held types are read-only Maps and Sets, so a change has to assign
    // a whole new value, which is what lets readers recompose.
    val experimentFaults = remember { mutableStateOf<Map<String, LoopResult.Failure>>(emptyMap()) }
    val deciding = remember { mutableStateOf<Map<String, LoopExperimentState>>(emptyMap()) }
    val answeredAdjustment = remember { mutableStateOf<LoopAdjustmentRef?>(null) }
    val adjustmentFault = remember { mutableStateOf<LoopResult.Failure?>(null) }
    val studying = remember { mutableStateOf(false) }
    val teardownFault = remember { mutableStateOf<LoopResult.Failure?>(null) }
    // The check-in shown in the bottom sheet, if any.
    val checkInAsk = remember { mutableStateOf<LoopCheckInAsk?>(null) }
    val fault = remember { mutableStateOf<LoopResult.Failure?>(null) }
    // dismissing holds String ids; like the maps above it can only be swapped for a new Set.
    val dismissing = remember { mutableStateOf<Set<String>>(emptySet()) }
    val heardFaults = remember { mutableStateOf<Map<String, LoopResult.Failure>>(emptyMap()) }
    // Refresh the current hour once a minute.
    val hour = remember { mutableStateOf(currentHour()) }
    // The loop has no exit of its own; when the screen leaves composition, LaunchedEffect cancels
    // it at the suspending delay. The first update comes 60 seconds after entry, so the shown hour
    // can trail a real hour change by up to a minute.
    LaunchedEffect(Unit) {
        while (true) { delay(60_000L); hour.value = currentHour() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val title = stringResource(R.string.loop_your_days)
        PushedBar(title, onBack)

        val loop = state.loop
        // The phase depends on both the loop and the link state. Only Ready shows content, Waiting
        // shows an empty full-size box, and every other phase falls through to LoopOffState.
        val phase = LoopPhase.of(loop, state.link)
        when (phase) {
            LoopPhase.Waiting -> Box(Modifier.fillMaxSize())
            LoopPhase.Ready -> {
                // Ready with a null loop composes nothing in this slot, because the if has no else
                // branch.
                if (loop != null) LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    loopContent(
                        loop = loop,
                        state = state,
                        fault = fault,
                        onRun = onRun,
                        hour = hour,
                        checkInAsk = checkInAsk,
                        answeredAdjustment = answeredAdjustment,
                        adjustmentFault = adjustmentFault,
                        onAsk = onAsk,
                        dismissing = dismissing,
                        heardFaults = heardFaults,
                        experimentFaults = experimentFaults,
                        deciding = deciding,
                        onOpenCard = onOpenCard,
                        studying = studying,
                        teardownFault = teardownFault,
                        onOpenDeletions = onOpenDeletions,
                        onOpenCoaching = onOpenCoaching,
                        onOpenFloors = onOpenFloors,
                        onTurn = onTurn,
                    )
                }
            }
            else -> LoopOffState(phase, state, { onTurn(true) }, onRetry)
        }
    }
    // Composed after the Column, so the modal sheet sits over the whole screen. The close callback
    // sets checkInAsk to null, which removes CheckInSheet from composition. A later ask gives a
    // fresh sheet, because the sheet's state is keyed by the ask.
    checkInAsk.value?.let { CheckInSheet(it, onRun) { checkInAsk.value = null } }
}

/**
 * Hour of day, 0 to 23, read from the device clock in the system default time zone; the screen
 * only sees a new value when its poll runs.
 */
private fun currentHour(): Int = LocalTime.now().hour

// Card with the day's suggested adjustment, its optional reason and floors note, and buttons
// that decline (false) or accept (true) the adjustment.
@Composable
internal fun AdjustmentCard(day: LoopDay, onAccept: (Boolean) -> Unit) {
    // A null adjustment renders as an empty line rather than hiding the row, while the reason and
    // the floors note are left out when null. Both buttons call the same onAccept and differ only
    // in the Boolean they pass.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.Tune, null, tint = Palette.ink, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                day.adjustment.orEmpty(),
                color = Palette.ink,
                fontSize = 16.sp,
            )
        }
        day.adjustmentReason?.let { reason ->
            Text(reason, color = Palette.inkMid, fontSize = 14.sp)
        }
        day.floorsNote?.let { note ->
            Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Outlined.Shield, null, tint = Palette.inkMid, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text(note, color = Palette.inkMid, fontSize = 14.sp)
            }
        }
        // Each button sits in a weight(1f) box, so the two split the row evenly whatever the
        // length of their labels.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.weight(1f)) {
                PillButton(
                    stringResource(R.string.not_now_loop),
                    id = "loop.adjustment.not_now",
                    kind = ControlKind.ANSWER,
                    onClick = { onAccept(false) },
                )
            }
            Box(Modifier.weight(1f)) {
                PillButton(
                    stringResource(R.string.adjustment_do_it),
                    id = "loop.adjustment.do_it",
                    kind = ControlKind.ANSWER,
                    onClick = { onAccept(true) },
                )
            }
        }
    }
}

/** Yesterday's core as a single day-card: priority → result → energy → sleep → blocker.
 *  Absent fields just don't render. */

private enum class TaskState { NONE, DOING, DONE }

/** Collapsed bubble cap — a fixed height, not a content measure. */
private val COACH_CARD_HEIGHT = 240.dp

/** Full-width surface group with horizontal padding around [content]. */
@Composable
internal fun DaysGroup(content: @Composable () -> Unit) {
    // Only horizontal padding is applied here, so vertical spacing comes from the children, such
    // as the 8 dp vertical padding inside PriorityRow.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/** "Yesterday" card — a plain surface day-card with no tint color. */
@Composable
internal fun DayCard(day: LoopDay) {
    // The result, energy and sleep lines always render, and fall back to a dash through
    // outcomeWord, energyText and sleepText when a value is missing. Only the priority and blocker
    // texts are skipped when null.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.TaskAlt,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Palette.inkMid,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.loop_yesterday),
                color = Palette.inkMid,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        day.priority?.let {
            Text(
                text = it,
                color = Palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        CardLine(stringResource(R.string.loop_result), outcomeWord(day.outcome))
        CardLine(stringResource(R.string.loop_energy), energyText(day))
        CardLine(stringResource(R.string.loop_sleep), sleepText(day))
        day.blocker?.let {
            Text(
                text = it,
                color = Palette.inkMid,
                fontSize = 16.sp,
            )
        }
    }
}

/** The chat bubble's canvas: full width, clipped to [cornerRadius], on the surface color. */
@Composable
private fun Modifier.bubbleCanvas(cornerRadius: Dp) = this
    .fillMaxWidth()
    .clip(RoundedCornerShape(cornerRadius))
    .background(Palette.surface)

/**
 * Maps a message type to the string resource shown above it, with PLANNING and PLANNING_DRAFT
 * sharing one label. As a when expression with no else, it must name every AiMessageType case, so
 * the compiler rejects a new case until it gets a branch here.
 */
private fun eyebrowFor(type: AiMessageType): Int = when (type) {
    AiMessageType.PLANNING -> R.string.start_goal
    AiMessageType.PLANNING_DRAFT -> R.string.start_goal
    AiMessageType.REASONING -> R.string.start_coach
    AiMessageType.CONTEXTUAL -> R.string.chat_eyebrow_contextual
    AiMessageType.COACHING -> R.string.chat_eyebrow_coaching
    AiMessageType.BREAKDOWN -> R.string.chat_eyebrow_breakdown
    AiMessageType.SUBTASK_BREAKDOWN -> R.string.chat_eyebrow_subtask_breakdown
    AiMessageType.PRIORITY_SUGGESTION -> R.string.chat_eyebrow_priority_suggestion
}

/** One labelled fact in the yesterday card: the label in [Palette.inkDim], the value in
 *  [Palette.ink].
 */
@Composable
private fun CardLine(label: String, value: String) {
    // The weighted spacer pushes the value to the trailing edge. Labels therefore line up on the
    // start side and values on the end side across every line of the card.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = label, color = Palette.inkDim, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            color = Palette.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Helpers that turn loop outcomes, number labels and the energy and sleep figures
// of a day into display text.

@Composable
internal fun outcomeWord(outcome: LoopOutcome?) = when (outcome) {
  // Unknown and null both render as the same dash, so an unknown outcome and a missing one look
  // alike on the card.
  LoopOutcome.Done -> stringResource(R.string.outcome_done)
  LoopOutcome.Partly -> stringResource(R.string.outcome_partly)
  LoopOutcome.Not -> stringResource(R.string.outcome_not)
  LoopOutcome.Unknown -> "—"
  null -> "—"
}

@Composable
fun energyText(day: LoopDay): String {
  // shownEnergy is destructured into a value and a number label, and a null pair makes the whole
  // line a dash. Otherwise the formatted value and the label word fill the two slots of
  // loop_figure_label.
  val (value, label) = day.shownEnergy ?: return "—"
  return stringResource(R.string.loop_figure_label,
    stringResource(R.string.loop_energy_value, value), labelWord(label))
}

@Composable
fun sleepText(day: LoopDay): String {
  val (minutes, label) = day.shownSleep ?: return "—"
  // Splits the minutes into whole hours and a remainder. For 95 minutes, h is 1 and m is 35,
  // giving the hours-and-minutes format. For 120, h is 2 and m is 0, giving the hours-only format.
  // For 65, m is passed as "05" because it is padded to two digits.
  val h = minutes / 60
  val m = minutes % 60
  // h == 0 is tested first, so 45 minutes uses the minutes-only format, and 0 minutes also comes
  // out there with 0 rather than in the hours-only format.
  val duration = when {
    h == 0 -> stringResource(R.string.duration_min, m)
    m == 0 -> stringResource(R.string.duration_h, h)
    else -> stringResource(R.string.duration_h_min, h, m.toString().padStart(2, '0'))
  }
  return stringResource(R.string.loop_figure_label, duration, labelWord(label))
}

/**
 * Row with a target icon, the given priority text and the "today's priority"
 * caption beneath it.
 */
@Composable
internal fun PriorityRow(label: String) {
    // Uses the same 56 dp height floor, 8 dp vertical padding, 24 dp icon and 12 dp gap as
    // PriorityField. Either one can take the other's place without the row changing size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.TrackChanges,
            contentDescription = null,
            tint = Palette.ink,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = label,
                color = Palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.loop_todays_priority),
                color = Palette.inkMid,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Three local states drive the field. text is the draft, sending is true while a command is in
 * flight, and failed is set once a send comes back with a null result. Once failed is set, the
 * field and the Set button stay locked and hidden for as long as this composable stays composed.
 * onFailure gets null when a send starts, and gets the failure when one comes back.
 */
@Composable
fun PriorityField(onSend: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit, onFailure: (LoopResult.Failure?) -> Unit) {
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Keyed on onSend and onFailure, so a new callback pair yields a new lambda. text is read
    // through its state object at call time, so even the remembered lambda sends the latest typed
    // text.
    val submit = remember(onSend, onFailure) {
        {
            // LoopWire.setPriority builds the command from the current text, and when it returns
            // null nothing is sent. The sending and failed checks block a second send, for example
            // pressing Done on the keyboard and then tapping Set.
            LoopWire.setPriority(text.value)?.let {
                if (!sending.value && !failed.value) {
                    // Clears any failure shown from an earlier attempt before the new send starts.
                    sending.value = true; onFailure(null)
                    // On a failure, sending drops back to false while failed stays false, so the
                    // field is editable again and can be sent once more.
                    onSend(it) { f -> sending.value = false
                        if (f == null) failed.value = true else onFailure(f) } // a null result is success: the field stays locked
                }
            }
        }
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.TrackChanges,
            contentDescription = null,
            tint = Palette.ink,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(12.dp))
        Box(Modifier.weight(1f)) {
            // The placeholder is drawn beneath the text field in the same Box, and only while the
            // text is empty, so the first typed character hides it.
            if (text.value.isEmpty()) {
                Text(
                    text = stringResource(R.string.loop_one_priority),
                    fontSize = 17.sp,
                    color = Palette.inkDim,
                )
            }
            BasicTextField(
                value = text.value,
                onValueChange = { text.value = it },
                singleLine = true,
                enabled = !sending.value && !failed.value,
                textStyle = TextStyle(
                    color = Palette.ink,
                    fontSize = 17.sp,
                ),
                cursorBrush = SolidColor(Palette.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { Taps.submitted("loop.priority"); submit() }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The trailing slot shows an ellipsis while sending. Otherwise the Set button appears only
        // when the text would produce a command, which is re-checked on every recomposition, and
        // it never appears once failed is true.
        if (sending.value) Text("…", fontSize = 16.sp, color = Palette.inkMid)
        else if (!failed.value && LoopWire.setPriority(text.value) != null) {
            Text(
                text = stringResource(R.string.loop_set),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Palette.ground,
                modifier = Modifier
                    .background(Palette.ink, RoundedCornerShape(10.dp))
                    .tapClickable("loop.priority_field", ControlKind.SEND, onClick = { submit() })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckInSheet(
    ask: LoopCheckInAsk,
    onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The draft, the phase and the list of completed commands are all keyed by ask, so a new ask
    // starts with an empty draft, the Editing phase and nothing completed. They live above the
    // form, so the draft survives while the form is hidden during Working and is still filled in
    // when a failure brings the form back.
    val draftState = remember(ask) { mutableStateOf(LoopCheckInDraft()) }
    var draft by draftState
    var phase by remember(ask) { mutableStateOf<SheetPhase>(SheetPhase.Editing) }
    val completed = remember(ask) { mutableStateListOf<LoopCommand>() }

    // Runs the commands one after another and stops at the first failure.
    fun send(commands: List<LoopCommand>, index: Int) {
        // index must be in range: the save button starts at 0 only with a non-empty list, and
        // recursion continues only while index is below lastIndex. Each next command starts inside
        // the previous command's callback, so no two overlap. With three commands where the second
        // fails, the first is in completed, the phase is Failed and the third never runs.
        val command = commands[index]
        onRun(command) { failure ->
            if (failure != null) {
                phase = SheetPhase.Failed(failure)
                return@onRun
            }
            completed.add(command)
            if (index < commands.lastIndex) {
                send(commands, index + 1)
            } else {
                phase = SheetPhase.Done
            }
        }
    }

    // Close the sheet shortly after the check-in is saved.
    LaunchedEffect(phase) {
        // 900 ms is how long the checked-in message stays visible before the sheet closes. If the
        // sheet leaves composition first, the effect is cancelled and this onClose never runs.
        if (phase == SheetPhase.Done) {
            delay(900)
            onClose()
        }
    }

    TrackScreen("sheet.loop.check_in")

    // A swipe down or a tap on the scrim calls onClose directly in any phase, including while
    // commands are still running.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = Palette.raised,
    ) {
        // Working and Done replace the whole form with one centered message, and returning early
        // from the content lambda skips the sections below. Failed is not caught here, so it
        // brings the form back with the fault line and a save button for another try.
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
                        // Example: a priority with isToday true gives the today's-priority title,
                        // and a priority on an earlier day gives the yesterday's-priority title.
                        // No priority today gives the plain today title, and neither case gives
                        // the yesterday title.
                        ask.priority != null && ask.isToday -> R.string.loop_todays_priority
                        ask.priority != null -> R.string.checkin_yesterdays_priority
                        ask.isToday -> R.string.checkin_today
                        else -> R.string.loop_yesterday
                    },
                ),
            ) {
                // Each section gets the same draftState holder that the save button reads through
                // draft.
                CheckInPriorityAndOutcomes(ask, draftState)
            }

            Section(stringResource(R.string.checkin_energy)) {
                CheckInEnergyChips(draftState)
            }

            Section(stringResource(R.string.checkin_blocker)) {
                CheckInBlockerField(draftState)
            }

            Section(
                stringResource(
                    if (ask.isToday) R.string.checkin_sleep_last_night
                    else R.string.checkin_sleep_night_before,
                ),
            ) {
                SleepPickers(draftState)
            }

            Section(
                stringResource(
                    if (ask.isToday) R.string.checkin_pulled_today
                    else R.string.checkin_pulled_yesterday,
                ),
            ) {
                PulledField(draftState)
            }

            Section(
                stringResource(
                    if (ask.isToday) R.string.checkin_avoided_today
                    else R.string.checkin_avoided_yesterday,
                ),
            ) {
                AvoidedField(draftState)
            }

            (phase as? SheetPhase.Failed)?.let { failure ->
                Text(text = faultLine(failure.failure), color = Palette.inkMid, fontSize = 14.sp)
            }

            // enabled follows draft.command(ask) on each recomposition. The click builds its list
            // with draft.commands(ask, completed), passing the commands that already succeeded. An
            // empty list sends nothing and leaves the phase as it was.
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
                id = "loop.checkin.save",
                kind = ControlKind.SEND,
            )
        }
    }
}

// Performs the commands one after another starting at index, recording each one that succeeds;
// the first failure ends the run, and running past the last command marks the sheet done.
private fun checkInSheetSend(
    perform: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    phase: MutableState<SheetPhase>,
    sent: SnapshotStateList<LoopCommand>,
    commands: List<LoopCommand>,
    index: Int,
) {
    // This check runs before any perform call, so an empty list of commands marks the sheet Done
    // at once.
    if (index >= commands.size) {
        phase.value = SheetPhase.Done
        return
    }
    // The next step starts inside the callback of the current one, so commands run strictly one at
    // a time. If perform calls back synchronously, the recursion goes one level deeper per
    // command.
    perform(commands[index]) { failure ->
        if (failure != null) {
            phase.value = SheetPhase.Failed(failure)
        } else {
            // Each success is recorded before moving on, so a failure later in the list still
            // leaves the earlier successes in sent.
            sent.add(commands[index])
            checkInSheetSend(perform, phase, sent, commands, index + 1)
        }
    }
}

@Composable
private fun SheetWord(@StringRes labelRes: Int) {
    // The 240 dp minimum height keeps the sheet from shrinking to a single line of text while the
    // form is swapped out.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(stringResource(labelRes), color = Palette.inkMid, fontSize = 17.sp)
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Title above the content with a 12 dp gap; the sheet's own 24 dp spacing separates one
    // section from the next.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, color = Palette.inkMid, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/** A selectable tap-target chip. */
@Composable
fun Chip(
    label: String,
    selected: Boolean,
    tag: String,
    kind: ControlKind,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A selected chip uses an ink background with ground text, and an unselected one uses
    // ground-colored ink text on surface. The 44 dp floor sets the minimum tap height. tag, kind
    // and subtitle go to tapClickable together with the click.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .background(if (selected) Palette.ink else Palette.surface, RoundedCornerShape(10.dp))
            .tapClickable(tag, kind, subtitle, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Palette.ground else Palette.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// A filled, rounded text entry box that shows a dash while its value is empty.
@Composable
internal fun Field(value: String, onValueChange: (String) -> Unit) {
    // The dash placeholder sits under the text field in the same Box and shows only while value is
    // empty. The field is controlled: the caller owns value and has to feed onValueChange back
    // into it, or typing has no effect.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(10.dp))
            .padding(12.dp)
    ) {
        if (value.isEmpty()) {
            Text("—", color = Palette.inkDim, fontSize = 16.sp)
        }
        BasicTextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Palette.ink, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            cursorBrush = SolidColor(Palette.ink)
        )
    }
}

@Composable
internal fun <T> Picker(
    value: String,
    choices: List<T>,
    label: @Composable (T) -> String,
    tag: String,
    choiceId: String,
    kind: ControlKind,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onPick: (T) -> Unit,
) {
    // Whether the drop-down is open; it closes on an outside tap or a pick.
    var open by remember { mutableStateOf(false) }
    // The outer Box is the parent of the DropdownMenu, so the menu opens anchored at the collapsed
    // field.
    Box(modifier) {
        // The collapsed field showing the current value.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .background(Palette.surface, RoundedCornerShape(10.dp))
                .tapClickable(tag, ControlKind.SET, enabled = enabled, onClick = { open = true })
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // When enabled is false the value is dimmed and tapClickable gets enabled = false; the
            // menu itself only follows open.
            Text(
                value,
                color = if (enabled) Palette.ink else Palette.inkDim,
                fontSize = 16.sp,
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = Palette.raised,
        ) {
            // Each choice is passed to TrackedDropdownMenuItem as its toString(), or "none" for a
            // null choice, while label only decides the visible text. A pick closes the menu
            // before onPick runs.
            choices.forEach { choice ->
                val item = choice?.toString() ?: "none"
                TrackedDropdownMenuItem(
                    choiceId, kind,
                    text = { Text(label(choice), color = Palette.ink, fontSize = 15.sp) },
                    onClick = {
                        open = false
                        onPick(choice)
                    },
                    item = item,
                )
            }
        }
    }
}

/** The localized text describing why a loop request failed. */
@Composable
fun faultLine(f: LoopResult.Failure): String = stringResource(
    when (f) {
        // There is no else branch, so every Failure case has to be listed, and a new case stops
        // compilation until it gets a string here.
        LoopResult.Failure.NoAnswer -> R.string.loop_fault_no_answer
        LoopResult.Failure.NotConnected -> R.string.loop_fault_not_connected
        LoopResult.Failure.NotAvailable -> R.string.loop_fault_not_available
        LoopResult.Failure.DidNotWork -> R.string.loop_fault_did_not_work
    }
)

@Composable
private fun labelWord(label: LoopNumberLabel) = when (label) {
  // Unknown becomes a dash, matching the dash energyText and sleepText show for a missing figure.
  LoopNumberLabel.Measured -> stringResource(R.string.number_measured)
  LoopNumberLabel.Estimated -> stringResource(R.string.number_estimated)
  LoopNumberLabel.Guessed -> stringResource(R.string.number_guessed)
  LoopNumberLabel.Said -> stringResource(R.string.number_said)
  LoopNumberLabel.Unknown -> "—"
}

@Composable
internal fun ExperimentCard(
    experiment: LoopExperiment,
    saving: Boolean,
    failure: LoopResult.Failure?,
    onAnswer: (LoopExperimentDecision) -> Unit,
) {
    // Only vertical padding is applied, so horizontal insets come from whatever container holds
    // the card.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Label row.
        val label = experimentLabel(experiment.state)
        // The label row is composed only when there is a state label or the bold-bet flag.
        // experimentLabel returns an icon-and-text pair, or null for a state without a label.
        if (label != null || experiment.isBoldBet) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (label != null) {
                    val (icon, labelText) = label
                    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Palette.inkMid)
                    Text(labelText, color = Palette.inkMid, fontSize = 14.sp)
                }
                if (experiment.isBoldBet) {
                    Text(stringResource(R.string.review_bold_bet), color = Palette.inkMid, fontSize = 14.sp)
                }
            }
        }

        // Title.
        Text(experiment.title, color = Palette.ink, fontSize = 16.sp)

        // Why.
        experiment.why?.let { why ->
            Text(why, color = Palette.inkMid, fontSize = 14.sp)
        }

        // Metric.
        experiment.metric?.let { m ->
            Text(stringResource(R.string.review_metric) + " · " + m, color = Palette.inkMid, fontSize = 14.sp)
        }

        // Judged-on footer.
        experiment.judged()?.let { judgedText ->
            Text(stringResource(R.string.loop_judged_on, judgedText), color = Palette.inkMid, fontSize = 14.sp)
        }

        // Saving / decisions row.
        if (saving) {
            // While saving, a saving text replaces the decision buttons, so no further answer can
            // be tapped until the caller clears saving. A failure still shows below in either
            // case.
            Text(stringResource(R.string.checkin_saving), color = Palette.inkMid, fontSize = 14.sp)
        } else if (experiment.decisions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Every decision gets an equal weight, so two decisions take half the row each and
                // three take a third. The detail joins the experiment id and the decision's wire
                // value: id a with wire b gives a.b.
                for (decision in experiment.decisions) {
                    Box(Modifier.weight(1f)) {
                        PillButton(
                            text = experimentAnswer(decision),
                            id = "loop.experiment.answer",
                            kind = ControlKind.ANSWER,
                            onClick = { onAnswer(decision) },
                            detail = "${experiment.id}.${decision.wire}",
                        )
                    }
                }
            }
        }

        // Failure.
        failure?.let { f ->
            Text(faultLine(f), color = Palette.inkMid, fontSize = 14.sp)
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────

private fun setStates(
    state: MutableState<Map<String, LoopExperimentState>>,
    map: Map<String, LoopExperimentState>,
) {
    // Assigns a new map instead of changing the old one; only the assignment makes readers of the
    // state recompose.
    state.value = map
}

private fun setFailures(
    state: MutableState<Map<String, LoopResult.Failure>>,
    map: Map<String, LoopResult.Failure>,
) {
    state.value = map
}

// Small helpers that write a value into a MutableState, used as callbacks by the screen and its sheets.

private fun setSelectedAdjustment(state: MutableState<LoopAdjustmentRef>, value: LoopAdjustmentRef) {
    state.value = value
}

/**
 * The parameter is a non-null MutableState, so this helper can only store a failure, never null.
 */
private fun setAdjustmentFailure(state: MutableState<LoopResult.Failure>, value: LoopResult.Failure) {
    state.value = value
}

private fun setPriorityFailure(state: MutableState<LoopResult.Failure>, value: LoopResult.Failure) {
    state.value = value
}

/**
 * Takes a non-null MutableState, so it can store an ask but cannot clear one back to null.
 */
private fun setCheckInAsk(state: MutableState<LoopCheckInAsk>, value: LoopCheckInAsk) {
    state.value = value
}

private fun setCheckInFailure(state: MutableState<LoopResult.Failure>, value: LoopResult.Failure) {
    state.value = value
}

/**
 * Replaces the whole Set, under the same whole-value rule as the maps above.
 */
private fun setPendingExperiments(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun setExperimentFailures(
    state: MutableState<Map<String, LoopResult.Failure>>,
    value: Map<String, LoopResult.Failure>,
) {
    state.value = value
}

private fun setScreenFailure(state: MutableState<LoopResult.Failure>, value: LoopResult.Failure) {
    state.value = value
}

/**
 * Writes the raw text with no trimming and no check, unlike the LoopWire.setPriority check that
 * PriorityField runs before sending.
 */
private fun setPriorityText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCheckInDraft(state: MutableState<LoopCheckInDraft>, value: LoopCheckInDraft) {
    state.value = value
}

/**
 * Any SheetPhase can be written here, including Working and Done, which the sheet treats as
 * replacing the form with a message.
 */
private fun setSheetPhase(state: MutableState<SheetPhase>, value: SheetPhase) {
    state.value = value
}
