package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.app.RelayApplication
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.PhotoRoll
import java.io.File

/**
 * A grid cell for one roll item.
 *
 * While [selecting], the cell shows whether the item is in [selection] and is
 * dimmed when the item cannot be selected; otherwise no selection state is shown.
 */
@Composable
internal fun PhotoCell(
    application: RelayApplication,
    item: PhotoRoll.Item,
    files: Map<String, File>,
    clock: DayClock,
    selecting: Boolean,
    selection: PhotoRoll.Selection,
    onTap: (PhotoRoll.Item) -> Unit,
) {
    // Null when files has no entry for this item's name.
    val file = files[item.name]
    // Null rather than false tells the cell that no selection state applies.
    val selected = if (selecting) selection.contains(item.id) else null
    val dimmed = selecting && !PhotoRoll.Selection.admits(item)
    // Keyed on onTap and item, so the same lambda survives recomposition and Cell can skip work.
    val onClick = remember(onTap, item) { { onTap(item) } }
    Cell(application, item, file, clock, selected, dimmed, onClick)
}
