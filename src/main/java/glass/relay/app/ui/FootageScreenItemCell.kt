/*
 * Renders the footage item at a grid index as a FootageCell. A click stores that item's id in the
 * shared opened state.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.Footage

public class FootageScreenItemCell(
    private val items: List<*>,
    private val app: RelayApplication,
    private val opened: MutableState<Long?>,
) : @Composable
    (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(it: LazyGridItemScope, index: Int) {
                    // Any entry in the list that is not an item makes this cast throw.
                    val item = items[index] as Footage.Item
                    FootageCell(application = app, item = item, onClick = { opened.value = item.id })
                }
}
