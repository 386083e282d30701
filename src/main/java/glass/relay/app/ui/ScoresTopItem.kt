/*
 * Wraps `ScoresTop` as a function object of type `@Composable (LazyItemScope) -> Unit`, so it can
 * serve directly as the content of a LazyColumn item. Every constructor value is captured and
 * forwarded unchanged. The `LazyItemScope` receiver is ignored.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopScoreName
import glass.relay.bridge.goals.LoopScores
import glass.relay.bridge.goals.LoopTodayMove

/** The scores UI as one item of the board's LazyColumn. */
internal class ScoresTopItem(
    private val scores: LoopScores,
    private val state: GoalsSession.State,
    private val now: Long,
    private val revealing: Boolean,
    private val onMark: (LoopTodayMove) -> Unit,
    private val onOpenScore: (LoopScoreName) -> Unit,
    private val onCheckIn: (LoopCheckInAsk) -> Unit,
    private val onRunLoop: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Arguments are passed in constructor order, including `onRunLoop`, which takes a command
        // and a failure callback.
        ScoresTop(scores, state, now, revealing, onMark, onOpenScore, onCheckIn, onRunLoop)
    }
}
