/*
 * Renders the member at a given list index as a card that is never shown as archived, and falls
 * back to the word for its kind when the member has no title.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.life.ProjectMember

@Composable
private fun ItemContent(it: LazyItemScope, index: Int, items: List<ProjectMember>) {
    val item = items[index]
    val word = memberWord(item.kind)
    val title = if (item.hasTitle) item.title else word
    ProjectCard(
        memberGlyph(item.kind),
        false,
        title,
        listOfNotNull(item.reason.takeIf { it.isNotEmpty() }),
        "$word. $title",
    )
}
