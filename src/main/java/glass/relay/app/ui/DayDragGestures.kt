/*
 * Pointer-input block that adds up horizontal drag distance during one gesture, then steps the
 * shown date by one day through step when the drag ends.
 */
package glass.relay.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class DayDragGestures(private val searching: MutableState<Boolean>, private val date: String, private val today: String, private val shown: MutableState<String>) : suspend (PointerInputScope) -> Unit {
    override suspend operator fun invoke(parent: PointerInputScope) {
        // This is checked only once, when the block starts, and while searching no drag detection
        // is set up.
        if (searching.value) return
        var swept = 0f
        // For example, drags of -30px and -200px give -230px, and at density 2 the limit is 120px,
        // so the day moves forward.
        parent.detectHorizontalDragGestures(
            onDragStart = { swept = 0f },
            // A swipe wider than 60dp moves one day: left goes forward, right goes back.
            onDragEnd = { if (abs(swept) > with(parent) { 60.dp.toPx() }) step(date, today, shown, if (swept < 0) 1 else -1) },
            onHorizontalDrag = { _, amount -> swept += amount },
        )
    }
}
