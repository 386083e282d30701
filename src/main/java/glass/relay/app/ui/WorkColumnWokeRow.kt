/*
 * Holds one woke feed item and draws it through the same FeedRowFor call that the idea rows use,
 * when composed as lazy-list item content.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.jobs.JobsState

import kotlin.Unit

internal class WorkColumnWokeRow(
    private val woke: FeedItem,
    private val now: Long,
    private val feed: FeedSession.State,
    private val jobs: JobsState,
    private val unfolded: SnapshotStateMap<String, Boolean>,
    private val actions: WorkActions,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // FeedRowFor gets the whole feed and jobs state plus three callbacks picked from actions.
        // Because unfolded is a SnapshotStateMap, Compose tracks reads and writes to it, so a
        // change recomposes the rows that read it.
        FeedRowFor(
            woke,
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
