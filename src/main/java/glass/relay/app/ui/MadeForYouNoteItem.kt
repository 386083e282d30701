/*
 * Lazy-list item content that shows the scratchpad state's noteLine as a single Text, styled with
 * RelayType.body and coloured Palette.inkMid.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import glass.relay.bridge.life.ScratchpadState

internal class MadeForYouNoteItem(
    private val state: ScratchpadState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = state.noteLine,
            color = Palette.inkMid,
            style = RelayType.body,
        )
    }
}
