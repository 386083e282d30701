/*
 * Fills one face's overflow menu with two tracked items, each of which first closes the menu by
 * setting the shared flag to false. Rename fills the name field from the face and then marks that
 * face as being renamed. Stop sends a stop act for the face id through the actions, journaled as a
 * face stop.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.WorkFace
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkPeek

/** The face's overflow menu — rename, stop. */
@Composable
fun ColumnScope.WorkFacesRowDropdownContent(
    face: WorkFace,
    menu: MutableState<Boolean>,
    actions: WorkActions,
    newName: MutableState<String>,
    renaming: MutableState<WorkFace?>,
) {
    // The click lambda is remembered per menu and face, so recomposition reuses it until either
    // changes.
    TrackedDropdownMenuItem(
        id = "work.face.rename",
        kind = ControlKind.GO,
        item = face.id,
        text = { Text("Rename") },
        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
        onClick = remember(menu, face) {
            {
                menu.value = false
                // The name field is set before renaming, so it already holds the current name when
                // the face is marked.
                newName.value = face.name
                renaming.value = face
            }
        },
    )
    TrackedDropdownMenuItem(
        id = "work.face.stop",
        kind = ControlKind.DELETE,
        item = face.id,
        text = { Text("Stop face") },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
        onClick = remember(menu, actions, face) {
            {
                menu.value = false
                // The about key is "job." plus the face id; the fields lambda builds the journal
                // entry from the id it is given.
                actions.send(
                    act = WorkPeek.stop(face.id),
                    about = "job.${face.id}",
                    action = WorkJournal.Action.FaceStop,
                    fields = { id -> WorkJournal.fields(WorkJournal.Action.FaceStop, id) },
                )
            }
        },
    )
}
