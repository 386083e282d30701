/*
 * Renders a review's coaching as one lazy-list item: the coaching finding, then its evidence as a
 * note, in a single card.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.goals.LoopReview

internal class CoachingItem(
    private val review: LoopReview,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ReviewCard {
            review.coaching?.let { Finding(it) }
            // Evidence is shown even when coaching is null.
            review.coachingEvidence?.let { Note(it) }
        }
    }
}
