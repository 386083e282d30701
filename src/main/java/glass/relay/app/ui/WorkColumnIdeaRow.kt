/*
 * Holds one idea feed item with its clock, feed state and jobs state, and draws it through
 * FeedRowFor when composed as lazy-list item content.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.jobs.JobsState

import kotlin.Unit

internal class WorkColumnIdeaRow(
    private val idea: FeedItem,
    private val now: Long,
    private val feed: FeedSession.State,
    private val jobs: JobsState,
    private val unfolded: SnapshotStateMap<String, Boolean>,
    private val actions: WorkActions,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only openJob, openDone and actOnIdea are taken from actions. The unfolded map is handed
        // over by reference, so fold changes written to it are seen wherever that map is read.
        FeedRowFor(
            idea,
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
