/*
 * Draws a consent checkbox whose tick mirrors the session's approvePermissions flag, coloured from
 * Palette ink for checked, inkMid for unchecked and ground for the checkmark.
 */
package glass.relay.app.ui

import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import glass.relay.app.telemetry.TrackedCheckbox
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.steer.ControlKind

/** The consent mark; it only shows the session's permission approval and has no change handler. */
private class SessionSuperviseCheckbox(private val session: AgentSession) {
    @Composable
    operator fun invoke() {
        // Because checked is read straight from the session, the tick follows only
        // session.approvePermissions and nothing in this call writes it.
        TrackedCheckbox(
            id = "session.supervise.mark",
            kind = ControlKind.CONSENT,
            checked = session.approvePermissions,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = Palette.ink, uncheckedColor = Palette.inkMid, checkmarkColor = Palette.ground
            )
        )
    }
}
