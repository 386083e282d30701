/*
 * Draws the "your computers" section of the accounts list as one lazy-list item: a heading, then a
 * group with a row for each joined computer and, when a join command exists, an add row. The lazy
 * list calls it with its item scope. The computer book state is read inside the group. Tapping a
 * computer row passes that computer to onComputer, and tapping the add row passes the command to
 * onAdd.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.computers.ComputerBook
import glass.relay.bridge.computers.ComputerReach
import glass.relay.bridge.computers.JoinCommand
import glass.relay.bridge.computers.JoinedComputer
import glass.relay.bridge.steer.ControlKind

internal class AccountsYourComputersItem(
    private val onComputer: (JoinedComputer) -> Unit,
    private val command: JoinCommand?,
    private val onAdd: (JoinCommand) -> Unit,
    private val computerBook: State<ComputerBook>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        AccountsHeading(stringResource(R.string.computers_yours))

        Group {
            // Read inside the group so only its content recomposes when the book changes.
            val rows = computerBook.value.computers
            // Only the first character of the name is uppercased, so "office pc" becomes "Office
            // pc". The hint is left out when subtitleKey gives null. Each click lambda is
            // remembered per callback and computer, so it stays the same instance across
            // recompositions.
            rows.forEach { computer ->
                SettingsRow(
                    icon = Icons.Outlined.Computer,
                    title = computer.name.replaceFirstChar { it.uppercase() },
                    id = "connectors.computer",
                    kind = ControlKind.GO,
                    item = computer.name,
                    hint = ComputerReach.subtitleKey(computer)?.let { key -> keyed(key) },
                    onClick = remember(onComputer, computer) { { onComputer(computer) } },
                    highlighted = false,
                ) { ComputerRowContent(computer) }
            }
            // The add row is shown only when a non-null join command was passed in.
            command?.let { cmd ->
                SettingsRow(
                    icon = Icons.Outlined.Computer,
                    title = stringResource(R.string.computers_add),
                    id = "connectors.add_computer",
                    kind = ControlKind.GO,
                    onClick = remember(onAdd, cmd) { { onAdd(cmd) } },
                    highlighted = false,
                )
            }
        }
    }
}
