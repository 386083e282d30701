package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceResult

/** The last failed call's sentence, shown as a warm note. */
internal class RevenueFaultItem(
  private val fault: MutableState<FinanceResult?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // Nothing is shown when fault is null or sentence returns null for it.
    sentence(fault.value)?.let { Note(text = it, fault = true) }
  }
}
