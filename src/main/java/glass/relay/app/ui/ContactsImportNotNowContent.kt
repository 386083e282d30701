package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.bridge.steer.ControlKind

/** The "not now" button of the contacts disclosure. */
@Composable
internal fun ContactsImportNotNowContent(
    done: (Boolean, String?) -> Unit,
    disclosing: MutableState<Boolean>,
    label: @Composable RowScope.() -> Unit,
) {
    // Rebuilt only when done changes.
    val onClick = remember(done) {
        { notNowClick(done, disclosing) }
    }
    TrackedTextButton("people.upload.contacts_not_now", ControlKind.GO, onClick, content = label)
}

/** Declines: closes the disclosure and reports that nothing was imported. */
private fun notNowClick(
    done: (Boolean, String?) -> Unit,
    disclosing: MutableState<Boolean>,
) {
    disclosing.value = false
    // The disclosure is closed before done is told false with no message.
    done(false, null)
}
