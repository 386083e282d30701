/*
 * Renders a review's floor checks in one ReviewCard, and for each check shows an optional state
 * line, the floor as a finding and any evidence as a note.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable

import glass.relay.bridge.goals.LoopFloorState
import glass.relay.bridge.goals.LoopReview

/**
 * The loop's floor checks, each with its state and evidence, as one item of the
 * review's `LazyColumn`.
 */
internal class ReviewNotesItem(
    private val review: LoopReview,
) {
    @Composable
    fun LazyItemScope.Render() {
        ReviewCard {
            // The index puts a Rule only between checks, never before the first; with no floors
            // the card is empty.
            review.floors.forEachIndexed { i, check ->
                if (i > 0) Rule()
                // When floorWord returns null, the state line is left out; a Held state gets a
                // check icon and any other state a shield.
                floorWord(check.state, check.status)?.let { word ->
                    StateLine(
                        if (check.state == LoopFloorState.Held) Icons.Outlined.CheckCircle
                        else Icons.Outlined.Shield,
                        word,
                    )
                }
                Finding(check.floor)
                check.evidence?.let { Note(it) }
            }
        }
    }
}
