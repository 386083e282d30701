package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.computers.ComputerJoinWatch
import glass.relay.bridge.computers.ComputerTitle

internal class AddComputerPageContent(
    private val stage: ComputerJoinWatch.Stage,
) {

    @Composable
    operator fun invoke() {
        // Only valid while stage is NotAnswering; any other stage throws ClassCastException in the
        // cast below. The row is shown disabled.
        SettingsRow(
            Icons.Outlined.Computer,
            ComputerTitle.of((stage as ComputerJoinWatch.Stage.NotAnswering).computer.name),
            stringResource(R.string.computer_not_answering),
            enabled = false,
        )
    }
}
