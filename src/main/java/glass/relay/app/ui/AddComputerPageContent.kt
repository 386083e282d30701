/*
 * Renders the add-computer page for one ComputerJoinWatch stage, with the heading first and then a
 * when over the stage that picks the body. Whenever the caller passes a non-null header, silent
 * slot or command slot, it replaces the built-in content for its case. The only writes happen in
 * the retry tap. That tap calls watch.retryReach with the current wall-clock time, wakes the app
 * link and increments the shared tick.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.computers.ComputerJoinWatch
import glass.relay.bridge.computers.ComputerTitle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.computers.JoinCommand
import glass.relay.bridge.computers.JoinedComputer
import glass.relay.bridge.computers.MachineJoinRow
import glass.relay.bridge.steer.ControlKind

/**
 * Body of the add-computer page: a heading for the current join stage (or the caller's [header]),
 * followed by the content for that stage. The group contents for the settling, unreachable and
 * not-answering stages come from the page.
 */
internal class AddComputerPageContent(
    private val header: (@Composable (ComputerJoinWatch.Stage) -> Unit)?,
    private val stage: ComputerJoinWatch.Stage,
    private val joins: List<MachineJoinRow>,
    private val watch: ComputerJoinWatch,
    private val app: RelayApplication,
    private val silentSlot: (@Composable (JoinedComputer) -> Unit)?,
    private val commandSlot: (@Composable () -> Unit)?,
    private val command: JoinCommand?,
    private val tick: MutableState<Int>,
    private val settlingGroup: @Composable () -> Unit,
    private val cantReachGroup: @Composable () -> Unit,
    private val notAnsweringGroup: @Composable (ComputerJoinWatch.Stage.NotAnswering) -> Unit
) {
    @Composable
    operator fun invoke() {
        // A non-null header replaces both default headings and is passed the current stage.
        if (header != null) {
            header.invoke(stage)
        } else {
            // Joined shows a check icon and the computers_can_use string filled with the joined
            // computer's title. Every other stage, including CantReach and NotAnswering, falls
            // back to the generic add heading.
            if (stage is ComputerJoinWatch.Stage.Joined) {
                Icon(Icons.Outlined.Check, null, Modifier.size(40.dp), Palette.ink)
                Text(
                    stringResource(R.string.computers_can_use, ComputerTitle.of(stage.computer.name)),
                    color = Palette.ink,
                    style = RelayType.largeTitle
                )
            } else {
                Text(stringResource(R.string.computers_add), color = Palette.ink, style = RelayType.largeTitle)
            }
        }
        // Joined adds no body, so for that stage only the heading is shown.
        when (stage) {
            is ComputerJoinWatch.Stage.Joined -> {}
            ComputerJoinWatch.Stage.Asking -> {
                // One MachineJoinCard is drawn per join row, in list order. An empty joins list
                // leaves nothing under the heading.
                for (row in joins) {
                    MachineJoinCard(row)
                }
            }
            ComputerJoinWatch.Stage.Settling -> {
                Group(settlingGroup)
            }
            ComputerJoinWatch.Stage.CantReach -> {
                Group(cantReachGroup)
                // A full-width pill button at least 44 dp tall. tapClickable gets the
                // computer.add.retry id, ControlKind.SET and the button role along with the tap
                // block.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(CircleShape)
                        .background(Palette.surface)
                        .tapClickable("computer.add.retry", ControlKind.SET, role = Role.Button) {
                            // Retry reaching the computer, wake the app link and bump the page tick.
                            watch.retryReach(System.currentTimeMillis())
                            app.appLink.wakeLink()
                            // This is a read-modify-write on page-owned state, so composables
                            // reading tick recompose. For example, 4 becomes 5.
                            tick.value = tick.value + 1
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(stringResource(R.string.computers_try_again), color = Palette.ink, style = RelayType.button)
                }
            }
            is ComputerJoinWatch.Stage.NotAnswering -> {
                // A silent slot gets only the JoinedComputer carried by the NotAnswering stage,
                // while the default group gets the whole stage.
                if (silentSlot != null) {
                    silentSlot.invoke(stage.computer)
                } else {
                    Group { notAnsweringGroup(stage) }
                }
            }
            ComputerJoinWatch.Stage.Command -> {
                if (commandSlot != null) {
                    commandSlot.invoke()
                } else {
                    // Copying the property into a local lets the null check smart-cast it. When
                    // command is null and no slot is given, the Command stage shows nothing below
                    // the heading.
                    val command2 = command
                    if (command2 != null) {
                        Text(stringResource(R.string.computers_run_this), color = Palette.inkMid, style = RelayType.body)
                        JoinLine(command2)
                    }
                }
            }
        }
    }
}
