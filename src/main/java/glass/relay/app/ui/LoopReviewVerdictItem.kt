/*
 * Renders one verdict row. The item at the given index is cast to a verdict and shown in a
 * ReviewCard as a LoopReviewVerdictDetail. Every row built by one instance gets the same locale,
 * loop, answerable flag, snapshot maps and onRun callback.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopReview
import glass.relay.bridge.goals.LoopState
import java.util.Locale

class LoopReviewVerdictItem(
    private val items: List<Any?>,
    private val locale: Locale,
    private val answerable: Boolean,
    private val loop: LoopState,
    private val overruled: SnapshotStateMap<String, Boolean>,
    private val verdictFaults: SnapshotStateMap<String, LoopResult.Failure>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the list holds anything but a LoopReview.Verdict at this
        // index.
        val verdict = items[index] as LoopReview.Verdict
        ReviewCard {
            VerdictContent(
                verdict,
                locale,
                answerable,
                loop,
                overruled,
                verdictFaults,
                onRun,
            )()
        }
    }
}
