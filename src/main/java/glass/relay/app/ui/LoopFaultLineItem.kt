/*
 * Renders one LoopResult.Failure as a 14 sp text line in a lazy list item, with faultLine
 * supplying the wording and Palette.inkMid the colour.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import glass.relay.bridge.goals.LoopResult

/** Line describing a loop failure. */
private class LoopFaultLineItem(private val failure: LoopResult.Failure) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text = faultLine(failure),
            color = Palette.inkMid,
            fontSize = 14.sp,
        )
    }
}
