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

@Composable
fun LoopDaysScreen(
    state: GoalsSession.State,
    onAsk: () -> Unit,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    onTurn: (Boolean) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onText: (String) -> Unit = {},
    onDismiss: () -> Unit = {},
    onOpen: () -> Unit = {},
    onDone: () -> Unit = {},
) {
    // System back goes to the same onBack as the bar's back arrow, so both leave the screen the
    // same way.
    BackHandler(onBack = onBack)

    // Ask for the loop once on entry.
    LaunchedEffect(Unit) { onAsk() }

    // Held with remember, not rememberSaveable, so this screen state is lost when the composable
    // leaves composition or the activity is recreated.
    val notes = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val drafts = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val checked = remember { mutableStateOf<String?>(null) }
    val responses = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<String?>(null) }
    // The check-in shown in the bottom sheet, if any.
    val checkInAsk = remember { mutableStateOf<LoopCheckInAsk?>(null) }
    val feedback = remember { mutableStateOf<String?>(null) }
    val opened = remember { mutableStateOf<Set<String>>(emptySet()) }
    val moved = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val checkInPasted = remember { mutableStateOf<String?>(null) }
    // Refresh the current hour once a minute.
    val hour = remember { mutableStateOf(currentHour()) }
    // Cancelled when the screen leaves composition. The first update comes 60 seconds after entry
    // and is not aligned to the clock minute, so an hour change can show up to a minute late.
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
        val phase = LoopPhase.of(loop, state.link)
        when (phase) {
            // While waiting the screen stays blank below the bar.
            LoopPhase.Waiting -> Box(Modifier.fillMaxSize())
            LoopPhase.Ready -> {
                // The Ready phase alone does not make loop non-null for the compiler. If loop is
                // null here, nothing is drawn.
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
                        feedback = feedback,
                        onRun = onRun,
                        hour = hour,
                        checkInAsk = checkInAsk,
                        checked = checked,
                        responses = responses,
                        onAsk = onAsk,
                        opened = opened,
                        moved = moved,
                        notes = notes,
                        drafts = drafts,
                        onText = onText,
                        expanded = expanded,
                        picked = picked,
                        onDone = onDone,
                        onOpen = onOpen,
                        checkInPasted = checkInPasted,
                        onDismiss = onDismiss,
                        onTurn = onTurn,
                    )
                }
            }
            else -> LoopOffState(phase, state, { onTurn(true) }, onRetry)
        }
    }
    // Drawn outside the Column so the sheet is not laid out in the list. Its dismiss callback
    // clears checkInAsk, which removes the sheet.
    checkInAsk.value?.let { CheckInSheet(it, onRun) { checkInAsk.value = null } }
}
