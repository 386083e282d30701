/*
 * Adds a single lazy-list item that draws HistoryHead, passing the name, scores and fallback
 * through unchanged.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import glass.relay.bridge.goals.LoopScore
import glass.relay.bridge.goals.LoopScoreName
import glass.relay.bridge.goals.LoopScores

/* Heading item of one score's history. */
internal fun LazyListScope.historyHead(
    name: LoopScoreName,
    scores: LoopScores,
    fallback: LoopScore?,
) {
    item { HistoryHead(name, scores, fallback) }
}
