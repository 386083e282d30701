/*
 * Renders one project row as a tappable card whose lines are its optional note and its standing,
 * and whose tap reports the project's id to onOpen.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import glass.relay.bridge.life.Project
import glass.relay.bridge.steer.ControlKind

@Composable
private fun ItemContent(it: LazyItemScope, index: Int, items: List<Project>, onOpen: (Long) -> Unit) {
    val p = items[index]
    val standing = projectStanding(p)
    // Keyed on onOpen and the project, so the card keeps the same click lambda across
    // recompositions until either of them changes.
    val onClick = remember(onOpen, p) {
        { -> onOpen(p.id) }
    }
    ProjectCard(
        Icons.Outlined.Folder,
        p.isArchived,
        p.name,
        // An empty note is no line at all.
        listOfNotNull(
            p.note.takeIf { it.isNotEmpty() },
            standing,
        ),
        "${p.name}. $standing",
        "projects.project_card",
        ControlKind.GO,
        p.id.toString(),
        onClick,
    )
}
