package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.bridge.steer.ControlKind

/**
 * The attach button's dropdown rows: photos, camera (only when the device has
 * one) and files.
 *
 * Picking a row closes the menu. If the doors were already explained the door
 * opens at once, otherwise it is remembered in [asked] so the explanation can
 * be shown first.
 */
@Composable
fun ColumnScope.AttachDropdownContent(
    explained: Boolean,
    onDoor: (AttachDoor) -> Unit,
    context: Context,
    open: MutableState<Boolean>,
    asked: MutableState<AttachDoor?>,
) {
    // Every row goes through here, so closing the menu and the explanation gate apply the same to
    // all doors.
    fun pick(door: AttachDoor) {
        open.value = false
        // Before the doors are explained, the pick is only remembered; onDoor is not called for it
        // here.
        if (explained) onDoor(door) else asked.value = door
    }
    TrackedDropdownMenuItem(
        id = "chat.attach.photos",
        kind = ControlKind.LEAVE,
        text = { Text("Photos", style = MaterialTheme.typography.bodySmall) },
        onClick = { pick(AttachDoor.Photos) },
        trailingIcon = { Text("It comes with you", style = MaterialTheme.typography.labelSmall, color = Palette.inkMid) },
    )
    // Without a camera the row is left out, not disabled, so the menu shows two rows.
    if (hasCamera(context)) {
        TrackedDropdownMenuItem(
            id = "chat.attach.camera",
            kind = ControlKind.CONSENT,
            text = { Text("Camera", style = MaterialTheme.typography.bodySmall) },
            onClick = { pick(AttachDoor.Camera) },
            trailingIcon = { Text("Asked first", style = MaterialTheme.typography.labelSmall, color = Palette.inkMid) },
        )
    }
    TrackedDropdownMenuItem(
        id = "chat.attach.files",
        kind = ControlKind.LEAVE,
        text = { Text("Files", style = MaterialTheme.typography.bodySmall) },
        onClick = { pick(AttachDoor.Files) },
        trailingIcon = { Text("It comes with you", style = MaterialTheme.typography.labelSmall, color = Palette.inkMid) },
    )
}
