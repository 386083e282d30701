package glass.relay.app.ui

import android.Manifest
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.bridge.steer.ControlKind

/**
 * The continue button of the contacts disclosure: it closes the disclosure, sets the line shown
 * from now on and asks for the contacts permission through the tracked launcher.
 */
@Composable
internal fun ContactsImportContinueContent(
    notGranted: String,
    launch: TrackedLauncher<String>,
    disclosing: MutableState<Boolean>,
    line: MutableState<String>,
    label: @Composable RowScope.() -> Unit,
) {
    // The click action is rebuilt only when notGranted or launch changes.
    val onClick = remember(notGranted, launch) {
        { continueClick(notGranted, launch, disclosing, line) }
    }
    TrackedTextButton("people.upload.contacts_continue", ControlKind.CONSENT, onClick, content = label)
}

private fun continueClick(
    notGranted: String,
    launch: TrackedLauncher<String>,
    disclosing: MutableState<Boolean>,
    line: MutableState<String>,
) {
    disclosing.value = false
    // Set before the request starts, so this text shows unless something later replaces it.
    line.value = notGranted
    // The disclosure is already closed when the permission request starts.
    launch.launch(Manifest.permission.READ_CONTACTS)
}
