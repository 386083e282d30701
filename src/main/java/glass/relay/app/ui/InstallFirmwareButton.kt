/*
 * Renders an Install button that passes the pending state's SoftwareFile to onInstall, through
 * TrackedButton with ControlKind.INSTALL.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.app.telemetry.TrackedButton
import glass.relay.bridge.glasses.SoftwareFile
import glass.relay.bridge.glasses.UpdateState
import glass.relay.bridge.steer.ControlKind

/** Installs the pending software file. */
@Composable
fun InstallFirmwareButton(onInstall: (SoftwareFile) -> Unit, state: UpdateState) {
    // The cast runs on press, not during composition, so state must be UpdateState.Pending
    // whenever the button can be pressed; keying on both inputs rebuilds the lambda.
    val install = remember(onInstall, state) { { onInstall((state as UpdateState.Pending).file) } }
    TrackedButton("advanced.firmware_install", ControlKind.INSTALL, install) {
        Text("Install")
    }
}
