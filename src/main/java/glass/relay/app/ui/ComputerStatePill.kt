package glass.relay.app.ui

import androidx.compose.runtime.Composable

import glass.relay.bridge.computers.ComputerReach
import glass.relay.bridge.computers.JoinedComputer

/**
 * The pill for a joined computer row: "on" for a reachable computer, "off"
 * otherwise, worded by [ComputerReach.wordKey].
 */
@Composable
fun ComputerStatePill(computer: JoinedComputer) {
    // The pill's kind rests on reachable alone, while its word comes from wordKey, which sees the
    // whole computer.
    StatePill(
        if (computer.reachable) StateKind.On else StateKind.Off,
        keyed(ComputerReach.wordKey(computer)),
    )
}
