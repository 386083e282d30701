package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.live.LiveScreenCard

// Item content for the live screen items of Lines.
internal class LinesItemsContent(private val items: List<Any?>, private val screens: LiveScreensShown) :
    @Composable (LazyItemScope, Int) -> Unit {
@Composable
override operator fun invoke(scope: LazyItemScope, index: Int) {
            // Any item that is not a LiveScreenCard, null included, throws here.
            val card = items.get(index) as LiveScreenCard
            LiveScreenItem(card, screens)
    }

}
