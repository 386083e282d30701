/*
 * Renders an outlined Cancel button that passes the "advanced.firmware_cancel" key and
 * ControlKind.GO to TrackedOutlinedButton.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import glass.relay.app.telemetry.TrackedOutlinedButton
import glass.relay.bridge.steer.ControlKind

/** Closes the update sheet without installing. */
@Composable
fun CancelFirmwareButton(onClose: () -> Unit) {
    // onClose goes through unchanged, so the caller decides what closing does.
    TrackedOutlinedButton("advanced.firmware_cancel", ControlKind.GO, onClose) {
        Text("Cancel")
    }
}
