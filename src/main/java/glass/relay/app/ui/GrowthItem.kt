/*
 * Renders a review's growth finding as one lazy-list item in a card; when growth is null the card
 * gets no content.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.goals.LoopReview

internal class GrowthItem(
    private val review: LoopReview,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ReviewCard { review.growth?.let { Finding(it) } }
    }
}
