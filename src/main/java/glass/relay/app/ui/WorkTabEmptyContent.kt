/*
 * Chooses the work tab's empty-state text. A null board under Unreachable records an error and
 * says the feed didn't answer; every other case says there are no jobs.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.runtime.Composable

import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.bridge.feed.FeedPhase
import glass.relay.bridge.work.WorkBoardState

/** An empty board under Unreachable is the relay failing, NOT an empty queue. */
internal class WorkTabEmptyContent(
    private val board: WorkBoardState?,
    private val phase: FeedPhase,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both conditions are required. A board that is present but empty shows no-jobs, even
        // while the phase is Unreachable.
        if (board == null && phase is FeedPhase.Unreachable) {
            TrackError("work.unreachable")
            EmptyState(Icons.Outlined.ViewAgenda, R.string.feed_didnt_answer)
        } else {
            EmptyState(Icons.Outlined.ViewAgenda, R.string.work_no_jobs)
        }
    }
}
