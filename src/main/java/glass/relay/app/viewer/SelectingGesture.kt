/*
 * Turns one pointer press into a selected cell range on the sheet. The down position sets both
 * ends of the range, and each later event for the same pointer moves only the end. Release then
 * marks the range on the stage. Hit-testing is left to sheetCellAt with the layout values the
 * caller passes. The from and to states are owned by the caller and written here as the press
 * moves.
 */
package glass.relay.app.viewer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.viewer.OutputTable
import glass.relay.bridge.viewer.ViewerNotes

/**
 * Tracks one press: the down and every drag position are hit-tested against the
 * sheet to set the selection range; on release a `viewer.sheet.cells` tap marks
 * the selected cells on the stage.
 */
internal suspend fun AwaitPointerEventScope.selectingGesture(
    header: Boolean,
    density: Float,
    widths: List<Double>,
    listState: LazyListState,
    rowPx: Float,
    sheet: OutputTable.Sheet,
    from: MutableState<ViewerNotes.Cell?>,
    to: MutableState<ViewerNotes.Cell?>,
    stage: ViewerStage,
) {
    val down = awaitFirstDown()
    sheetCellAt(density, widths, listState, rowPx, sheet, down.position, header)?.let {
        from.value = it
        to.value = it
    }
    while (true) {
        val event = awaitPointerEvent()
        // The loop also ends when the pressed pointer stops appearing in events, so a vanished
        // pointer still reaches the marking step.
        val current = event.changes.firstOrNull { it.id == down.id } ?: break
        sheetCellAt(density, widths, listState, rowPx, sheet, current.position, header)?.let { to.value = it }
        // Marks the change as consumed, so other pointer handlers that check consumption can skip
        // this drag.
        current.consume()
        if (!current.pressed) break
    }
    // If the down missed every cell, from and to still hold whatever an earlier press left, and
    // that range is the one marked.
    val fromCell = from.value
    val toCell = to.value
    if (fromCell != null && toCell != null) {
        Taps.explicit("viewer.sheet.cells", AppEventTapStyle.Plain) {
            stage.mark(ViewerNotes.cells(sheet.name, fromCell, toCell, sheet.rows), null)
        }
    }
}
