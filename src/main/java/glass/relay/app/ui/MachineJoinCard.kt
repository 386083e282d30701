/*
 * Shows one computer's request to join as a card: its name, the place it asks from when one is
 * given, and its spaced code in large type for comparing. Two equal-width pills hand the row to
 * the app's session to approve or deny it, and each pill carries the machine's id as its tracked
 * item.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import glass.relay.app.RelayApplication
import glass.relay.bridge.computers.MachineJoinRow
import glass.relay.bridge.steer.ControlKind

/**
 * A computer asking to join: its name, where it asks from, and the code it shows, to compare
 * before approving it or turning it away.
 */
@Composable
fun MachineJoinCard(machine: MachineJoinRow) {
    val app = RelayApplication.from(LocalContext.current)
    // The session is looked up once for each application instance, so recompositions of the card
    // reuse it.
    val session = remember(app) { app.yourAI }
    CardBox {
        Text(machine.name, color = Palette.ink, style = RelayType.rowTitle)
        // An empty where leaves the line out, so no blank row shows.
        if (machine.`where`.isNotEmpty()) Text(machine.`where`, color = Palette.inkMid, style = RelayType.meta)
        Text(machine.spacedCode, color = Palette.ink, style = RelayType.title)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MeetPill(keyed("computers_join_approve"), primary = true, modifier = Modifier.weight(1f), id = "computer.join.approve", kind = ControlKind.ACCOUNT, item = machine.id) {
                session.approveMachine(machine)
            }
            MeetPill(keyed("computers_join_deny"), modifier = Modifier.weight(1f), id = "computer.join.deny", kind = ControlKind.DELETE, item = machine.id) {
                session.denyMachine(machine)
            }
        }
    }
}
