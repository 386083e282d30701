/*
 * Renders failures as list rows: the private callable class shows a FinanceResult only when
 * sentence produces a line, while the extension draws a LoopResult failure as muted 14sp text.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceResult
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import glass.relay.bridge.goals.LoopResult

private class FaultLineItem(private val result: FinanceResult) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: LazyItemScope, p1: Int) {
        // When sentence returns null the item emits nothing, leaving an empty row.
        sentence(result)?.let { FaultLine(it) }
    }
}

/** Lazy list item showing a failure as a muted line of text. */
@Composable
internal fun LazyItemScope.FaultLineItem(f: LoopResult.Failure) {
    Text(faultLine(f), color = Palette.inkMid, fontSize = 14.sp)
}
