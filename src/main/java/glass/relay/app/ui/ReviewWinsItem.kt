package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.goals.LoopReview

import java.util.Locale

/**
 * The loop's claimed wins, each with the figure that backs it (or the reason none
 * could be read), as one item of the review's `LazyColumn`.
 */
internal class ReviewWinsItem(
    private val review: LoopReview,
    private val locale: Locale,
) {
    @Composable
    fun LazyItemScope.Render() {
        ReviewCard {
            // Rule separates consecutive wins, so none is drawn above the first.
            review.wins.forEachIndexed { i, w ->
                if (i > 0) Rule()
                Finding(w.text)
                // A null result from figure(locale) leaves just the win's text; one with neither
                // figure nor reason adds no note.
                w.figure(locale)?.let { figure ->
                    // A figure is shown when there is one; otherwise the reason it is missing.
                    figure.figure?.let { Note(figureText(figure)) }
                        ?: figure.reason?.let { Note("— $it") }
                }
            }
        }
    }
}
