/*
 * Builds the header dropdown's items in a column: the quiet toggle always, import only when an
 * application instance is given, settings only when its callback is given. Click lambdas write
 * false into the passed-in openState and then call the callback. Import's enabled flag and colour
 * come from the connection flag and the import state's running value.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.bridge.glasses.ImportState
import glass.relay.bridge.steer.ControlKind

// Content of the header dropdown menu: quiet toggle, import and settings.
// Every item closes the menu before running its action.
internal class HeaderMenuContent(
    private val onQuiet: (Boolean) -> Unit,
    private val quiet: Boolean,
    private val relayApp: RelayApplication?,
    private val importState: State<ImportState>?,
    private val glassesConnected: Boolean,
    private val importTap: (() -> Unit)?,
    private val onOpenSettings: (() -> Unit)?,
    private val openState: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension, it can only be called where a column scope is in reach, such as
     * the dropdown's content lambda.
     */
    @Composable
    fun ColumnScope.invoke() {
            // Keyed on quiet as well as onQuiet, so a new lambda is built when the state changes;
            // otherwise the click would keep sending the negation of the first value seen.
            val quietClick = remember(onQuiet, quiet) {
                {
                    openState.value = false
                    // Sends the opposite of the current state; for example, quiet false sends
                    // true.
                    onQuiet(!quiet)
                }
            }
            TrackedDropdownMenuItem(
                id = "home.menu.quiet",
                kind = ControlKind.CONSENT,
                text = { QuietLabel(quiet).invoke() },
                onClick = quietClick,
                leadingIcon = { QuietIcon(quiet).invoke() },
            )
            if (relayApp != null) {
                // A null import state counts as not running, since null == true is false.
                val running = importState?.value?.running == true
                // Import is only possible with connected glasses and no copy in progress.
                val connectedAndIdle = glassesConnected && !running
                // The same colour goes to both label and icon, so they match the disabled look.
                val ink = if (connectedAndIdle) {
                    Palette.ink
                } else {
                    Palette.inkDim
                }
                val importClick: () -> Unit = remember(importTap) {
                    {
                        openState.value = false
                        // With no import callback, the click only closes the menu.
                        importTap?.invoke()
                    }
                }
                // For example, connected glasses with a copy running give a disabled, dimmed item
                // whose label switches to its running text.
                TrackedDropdownMenuItem(
                    id = "home.menu.sync",
                    kind = ControlKind.CONSENT,
                    text = { ImportLabel(running, ink).invoke() },
                    onClick = importClick,
                    leadingIcon = { DownloadIcon(ink).invoke() },
                    enabled = connectedAndIdle,
                )
            }
            if (onOpenSettings != null) {
                val settingsClick = remember(onOpenSettings) {
                    {
                        openState.value = false
                        onOpenSettings.invoke()
                    }
                }
                TrackedDropdownMenuItem(
                    id = "home.menu.settings",
                    kind = ControlKind.GO,
                    text = {
                        Text(
                            text = stringResource(R.string.settings_title),
                            color = Palette.ink,
                            style = RelayType.body,
                        )
                    },
                    onClick = settingsClick,
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Settings,
                            contentDescription = null,
                            tint = Palette.ink,
                        )
                    },
                )
            }
    }
}
