/*
 * Renders one row of a lazy list of automation ideas from the kind-name string stored at the given
 * index. The kind name picks the prompt and title string resources through ideaLine and ideaTitle,
 * and it also chooses the tile icon. A tap hands the already resolved prompt text to onIdea.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

// Draws one automation idea; tapping it passes the idea's line to onIdea.
private class AutomationsIdeaContent(
    private val items: List<Any?>,
    private val onIdea: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a String, because any other value makes this cast throw
        // when the row is composed.
        val kindName = items[index] as String
        // The prompt is resolved here because stringResource is composable and cannot be called
        // inside the click lambda, which only captures the finished text.
        val ideaPrompt = stringResource(ideaLine(kindName))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .tapClickable("projects.automations_screen", ControlKind.GO, kindName, role = Role.Button) { onIdea(ideaPrompt) }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Palette.surface),
                contentAlignment = Alignment.Center,
            ) {
                // Only the kind "other" shows the Apps icon, and every other kind shows Bolt. The
                // icon is decorative, so it has no content description and the title text carries
                // the meaning.
                Icon(
                    imageVector = if (kindName == "other") Icons.Outlined.Apps else Icons.Outlined.Bolt,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Palette.ink,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Using weight(1f) gives the title all the width left after the 40.dp tile and the
            // 12.dp gap.
            Text(
                text = stringResource(ideaTitle(kindName)),
                color = Palette.ink,
                style = RelayType.rowTitle,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
