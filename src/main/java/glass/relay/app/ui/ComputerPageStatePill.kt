package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.computers.ComputerConnectorRow
import glass.relay.bridge.computers.ComputerReach

/** State pill for one connector row on the computer page: On when the row may read or write. */
internal class ComputerPageStatePill(
    private val row: ComputerConnectorRow
) {
    @Composable
    operator fun invoke() {
        // If either half is allowed, the pill shows On. It is keyed by the row's halves key.
        StatePill(if (row.read || row.write) StateKind.On else StateKind.Off, keyed(ComputerReach.halvesKey(row)))
    }
}
