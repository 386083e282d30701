/*
 * Holds one earlier feed item and draws it through FeedRowFor when composed as lazy-list item
 * content, in the same way as the idea and woke rows.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.jobs.JobsState

import kotlin.Unit

internal class WorkEarlierFeedRow(
    private val row: FeedItem,
    private val now: Long,
    private val feed: FeedSession.State,
    private val jobs: JobsState,
    private val unfolded: SnapshotStateMap<String, Boolean>,
    private val actions: WorkActions,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // now is captured once as a Long at construction, so FeedRowFor sees a newer time only
        // when a new instance is built.
        FeedRowFor(
            row,
            now = now,
            feed = feed,
            jobs = jobs,
            unfolded = unfolded,
            openJob = actions.openJob,
            openDone = actions.openDone,
            actOnIdea = actions.actOnIdea,
        )
    }
}
