package glass.relay.app.viewer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.viewer.OutputCompare
import glass.relay.bridge.viewer.OutputTable
import glass.relay.bridge.viewer.ViewerNotes

/**
 * One body row of the open sheet's grid.
 */
internal class SheetRowItem(
    private val sheet: OutputTable.Sheet,
    private val widths: List<Double>,
    private val numeric: Set<Int>,
    private val changed: OutputCompare,
    private val from: MutableState<ViewerNotes.Cell?>,
    private val to: MutableState<ViewerNotes.Cell?>,
) {
    /**
     * Body item `index` maps to sheet row `index + 1`, so there can be at most `sheet.rows.size -
     * 1` body items.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Row 0 of the sheet is the header, so body item `index` shows row `index + 1`.
        val i = index + 1
        // Throws when `index + 1` is past the last row.
        val row = sheet.rows[i]
        val sheetName = sheet.name
        // Keeps one selector across recompositions instead of building a new one each time.
        val onCell = remember { SheetCellSelector(from, to) }
        SheetRow(
            row,
            i,
            sheetName,
            widths,
            numeric,
            false,
            changed,
            onCell,
        )
    }
}
