/*
 * Draws one entry of a lazy list as a rounded card for the pad at the given index. It derives a
 * standing line from the pad and from whether sharing is allowed. A glyph tile sits on the left, a
 * text column takes the middle width, and an arrow sits on the right. The card's click handler,
 * keyed by the pad's id, calls onOpen with that pad.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.life.Scratchpad
import glass.relay.bridge.life.ScratchpadState
import glass.relay.bridge.steer.ControlKind

/**
 * The content for one entry in the Made-For-You [androidx.compose.foundation.lazy.LazyColumn],
 * rendered as a rounded card that opens the pad on tap.
 */
@Composable
internal fun LazyItemScope.MadeForYouItemContent(
    items: List<Scratchpad>,
    index: Int,
    state: ScratchpadState,
    onOpen: (Scratchpad) -> Unit,
) {
    // The caller must pass an index inside items, since an index outside the list throws here.
    val pad = items[index]
    // This text depends on state.canShare and always shows as the last line of the column.
    val standing = standingWords(pad, state.canShare)
    // Modifier order matters here. Clipping before background rounds the fill. tapClickable comes
    // before padding, so the padded edge is also tappable. Merging descendants lets screen readers
    // treat the card as one button.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Palette.surface)
                .tapClickable(
                    id = "life.made_for_you_screen",
                    kind = ControlKind.GO,
                    item = pad.id,
                    role = Role.Button,
                    onClick = { onOpen(pad) },
                )
                .semantics(mergeDescendants = true) { role = Role.Button }
                .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // glyph for what this pad holds, on a soft tile
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Palette.lift),
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the merged texts already describe the card.
            Icon(
                imageVector = kindGlyph(pad.kind),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Palette.ink,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the column all width left over after the tile, spacer and arrow. Long
        // names then ellipsize instead of pushing the arrow off the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = pad.name,
                color = Palette.ink,
                style = RelayType.headline,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // An empty summary is skipped entirely, so no blank line or extra 4dp spacedBy gap
            // appears.
            if (pad.summary.isNotEmpty()) {
                Text(
                    text = pad.summary,
                    color = Palette.inkMid,
                    style = RelayType.body,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // Unlike the name and summary, the standing line has no maxLines limit.
            Text(text = standing, color = Palette.inkMid, style = RelayType.body)
        }
        // The auto-mirrored arrow flips to point left in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Palette.inkMid,
        )
    }
}
