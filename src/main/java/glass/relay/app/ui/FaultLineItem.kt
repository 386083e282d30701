package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceResult

/**
 * Item content that ignores its scope and index, so every item shows the same fault line.
 */
private class FaultLineItem(private val result: FinanceResult) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: LazyItemScope, p1: Int) {
        FaultLine(result)
    }
}
