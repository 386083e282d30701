/*
 * Wraps AskRow as a lazy-list item, forwarding onAsk unchanged.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.AskRowItem(onAsk: () -> Unit) {
    AskRow(onAsk)
}
