package glass.relay.app.viewer

import androidx.compose.runtime.MutableState
import glass.relay.bridge.viewer.ViewerNotes

/** Selection test handed to the grid cells: whether the cell at ([row], [col]) lies in the selection. */
private fun sheetGridSelected(from: MutableState<ViewerNotes.Cell?>, to: MutableState<ViewerNotes.Cell?>): (Int, Int) -> Boolean =
    { row, col -> gridSelected(from, to, row, col) }
