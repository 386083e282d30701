/*
 * Wraps PortfolioContent in CardBox so a card body's portfolio becomes a single lazy list item.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.goals.LoopCard
import java.util.Locale

class PortfolioItem(
    private val body: LoopCard.Body,
    private val locale: Locale,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CardBox { PortfolioContent(body, locale)() }
    }
}
