package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.goals.LoopCard

/** The card's not-seen notes, gathered in one box. */
internal class TeardownCardScreenBodyItem(private val body: LoopCard.Body) {
    @Composable
    fun LazyItemScope.Content() {
        CardBox {
            // There is one note per entry. An empty list still draws the empty box.
            body.notSeen.forEach { CardNote(it) }
        }
    }
}
