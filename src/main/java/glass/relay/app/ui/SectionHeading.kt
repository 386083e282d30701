/*
 * Renders a review section's title, taken from sectionTitle, as a ReviewHeading. Instances serve
 * as lazy-list item content that receives a LazyItemScope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.goals.LoopReviewSection

/**
 * A section's heading.
 */
internal class SectionHeading(private val section: LoopReviewSection) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        ReviewHeading(sectionTitle(section))
    }
}
