/*
 * Draws the call row at a lazy-list index inside Divided, passing the call handler along.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.people.CallItem

class CallItemContent(
    private val items: List<CallItem>,
    private val onCall: (CallItem) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            // The index must lie within items, or this throws.
            val item = items[index]
            Divided { CallRowContent(item, onCall) }
        }
    }
}
