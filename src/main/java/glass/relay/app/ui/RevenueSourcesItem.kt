/*
 * Wraps the connected sources in a Rows block and passes them on to RevenueSourceRows, which draws
 * each row. The shared busy state, the command runner and the removing state go along with the
 * sources.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceRevenueSource

/** Connected revenue sources. */
internal class RevenueSourcesItem(
  private val sources: List<FinanceRevenueSource>,
  private val busy: MutableState<String?>,
  private val run: (FinanceCommand, String?) -> Unit,
  private val removing: MutableState<FinanceRevenueSource?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) = Rows { RevenueSourceRows(sources, busy, run, removing) }
}
