package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.goals.LoopReview

internal class NoticedItems(
    private val review: LoopReview,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Each noticed line with its evidence, in one card; entries are
        // separated by a hairline rule.
        ReviewCard {
            // An empty noticed list still draws the card, with nothing inside.
            review.noticed.forEachIndexed { i, line ->
                if (i > 0) Rule()
                Finding(line.text)
                // Evidence is optional per line, and a line without it shows only the finding.
                line.evidence?.let { Note(it) }
            }
        }
    }
}
