/*
 * Renders one entry of a lazy folder listing, looked up by index in the rows list given at
 * construction. The whole row is a single clickable GO target that reports the row id and hands
 * the row to onOpen. Inside it, a fixed-width glyph slot, a weighted text column and a trailing
 * chevron sit on one vertically centred line. The context is kept only to format file sizes for
 * the meta line.
 */
package glass.relay.app.viewer

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.MiddleCutText
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.FolderRow

/** One drill-in row: glyph, middle-cut name, figure meta, chevron.
 *  Its whole extent is one GO button. */
internal class FolderRowItem(
    private val rows: List<FolderRow>,
    private val onOpen: (FolderRow) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until rows.size, or rows[index] throws, so the list's item count
        // must match rows.
        val row = rows[index]
        // tapClickable comes before padding, so the touch area covers the full width and at least
        // 56dp of height, padding included. Merging the descendants' semantics makes the row read
        // as one button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .tapClickable(
                    id = "viewer.folder.row",
                    kind = ControlKind.GO,
                    item = row.id,
                    role = Role.Button,
                    onClick = { onOpen(row) },
                )
                .padding(horizontal = 16.dp)
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed slot so every name starts on one left rail.
            Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                // There is no content description because the merged name and meta text already
                // describe the row.
                Icon(
                    imageVector = glyph(row.glyph),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Palette.ink,
                )
            }
            // weight(1f) gives the column all the width left after the glyph slot, the chevron and
            // the spacing, which keeps the chevron at the end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                MiddleCutText(row.name, RelayType.rowTitle, Palette.ink)
                // Files passes count both as the plural quantity and as the format argument, so a
                // count of 1 picks the singular form. Kind appends " · " and a short size only
                // when size is non-null. A null size shows just the kind word.
                Text(
                    text = when (val line = row.line) {
                        is FolderRow.Line.Files -> pluralStringResource(R.plurals.viewer_files, line.count, line.count)
                        is FolderRow.Line.Kind ->
                            kindWord(line.kind) + (line.size?.let { " · " + Formatter.formatShortFileSize(context, it) } ?: "")
                    },
                    color = Palette.inkMid,
                    maxLines = 1,
                    style = RelayType.figures(RelayType.meta),
                )
            }
            // The auto-mirrored arrow flips in right-to-left layouts, so it always points in the
            // reading direction.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Palette.inkDim,
            )
        }
    }
}
