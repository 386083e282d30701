/*
 * Shows one glasses pair row, taking only the connected flag from the current status value.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import glass.relay.bridge.glasses.AIGlassesStatus

@Composable
fun StopCardRow(
    name: String,
    status: State<AIGlassesStatus>,
    shown: String,
) = GlassesPairRow(
    name = name,
    connected = status.value.connected,
    shown = shown,
)
