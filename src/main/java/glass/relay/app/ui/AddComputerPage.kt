package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.computers.ComputerJoinWatch
import glass.relay.bridge.computers.JoinCommand
import glass.relay.bridge.computers.JoinedComputer
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.delay

/**
 * Adding a computer: the line to run on it, then the join requests it raises to approve, until a
 * computer that was not among [existing] joins and answers. The realm is asked for its computers
 * while the page shows, and a realm that stays out of reach says so with a retry. [commandSlot],
 * when given, stands in for the line to run.
 */
@Composable
internal fun AddComputerPage(
    command: JoinCommand,
    existing: List<JoinedComputer>,
    onDone: () -> Unit,
    commandSlot: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    val app = remember { RelayApplication.from(context) }
    val book by app.yourAI.computers.collectAsState()
    val directory by app.yourAI.connectors.collectAsState()
    val chat by app.conversation.state.collectAsState()
    val watch = remember { ComputerJoinWatch(existing) }
    // Bumped by the page's own retry and by every ask, so the stage is read again.
    val tick = remember { mutableStateOf(0) }
    val joins = directory.machines
    val previousJoins = remember { mutableStateOf(joins) }
    LaunchedEffect(Unit) {
        while (true) {
            app.yourAI.askComputers()
            watch.reach(chat.linkOpen, book.listed, System.currentTimeMillis())
            tick.value = tick.value + 1
            delay(ComputerJoinWatch.ASK_EVERY_MS)
        }
    }
    // Join requests that all went away settle for a moment before the page says anything else.
    LaunchedEffect(joins) {
        if (watch.joins(previousJoins.value, joins)) {
            delay(ComputerJoinWatch.SETTLE_FOR_MS)
            watch.settled()
            tick.value = tick.value + 1
        }
        previousJoins.value = joins
    }
    val stage = remember(book, joins, tick.value) {
        watch.computers(book.computers)
        watch.stage(joins)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        AddComputerPageContent(
            header = null,
            stage = stage,
            joins = joins,
            watch = watch,
            app = app,
            silentSlot = null,
            commandSlot = commandSlot,
            command = command,
            tick = tick,
            settlingGroup = { Text(keyed(ComputerJoinWatch.CHECKING_KEY), color = Palette.inkMid, style = RelayType.body) },
            cantReachGroup = { Text(keyed("computers_cant_reach"), color = Palette.inkMid, style = RelayType.body) },
            notAnsweringGroup = { silent ->
                val words = ComputerJoinWatch.silent(silent.computer)
                Text(keyed(words.titleKey), color = Palette.ink, style = RelayType.rowTitle)
                Text(keyed(words.detailKey), color = Palette.inkMid, style = RelayType.body)
            },
        )()
        if (stage is ComputerJoinWatch.Stage.Joined) {
            MeetPill(stringResource(R.string.ai_connect_done), primary = true, id = "computer.add.done", kind = ControlKind.GO, onClick = onDone)
        }
    }
}
