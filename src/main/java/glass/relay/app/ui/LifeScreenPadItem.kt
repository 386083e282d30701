/*
 * Renders the lazy-list row at an index by casting that item to Scratchpad and passing it to
 * MadeForYouRow.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.bridge.life.Scratchpad

private class LifeScreenPadItem(
    private val items: List<*>,
    private val onOpenPad: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pad = items[index] as Scratchpad
        // Remembering the callback keyed on onOpenPad and pad keeps the same lambda across
        // recompositions until either of them changes.
        val onOpen = remember(onOpenPad, pad) { { onOpenPad(pad.id) } }
        MadeForYouRow(pad, onOpen)
    }
}
