/*
 * Picks the goals screen body from the board's shape. While waiting it shows a blank full-size
 * box. When the board is empty it shows the loop-off state with its phase and the turn-on and
 * retry actions. Otherwise it shows the full board list. Callbacks pass through unchanged, except
 * check-in asks, which are written into the shared checkingIn state. The list's live flag is true
 * whenever a reveal is present.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import glass.relay.bridge.goals.GoalsBoard
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopReveal
import glass.relay.bridge.goals.LoopScoreName
import glass.relay.bridge.goals.LoopTodayMove

@Composable
internal fun BoxScope.GoalsScreenBoxContent(
    board: GoalsBoard,
    state: GoalsSession.State,
    onTurnOn: () -> Unit,
    onRetry: () -> Unit,
    onMark: (LoopTodayMove) -> Unit,
    onOpenScore: (LoopScoreName) -> Unit,
    onOpenGoal: (String) -> Unit,
    onOpenDays: () -> Unit,
    onOpenReview: (String) -> Unit,
    onRunLoop: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    now: MutableState<Long>,
    reveal: MutableState<LoopReveal?>,
    checkingIn: MutableState<LoopCheckInAsk?>,
) {
    when (val shape = board.shape) {
        GoalsBoard.Shape.Waiting -> {
            Box(modifier = Modifier.fillMaxSize())
        }
        is GoalsBoard.Shape.Empty -> {
            LoopOffState(
                phase = shape.phase,
                state = state,
                onTurnOn = onTurnOn,
                onRetry = onRetry,
            )
        }
        GoalsBoard.Shape.Board -> {
            // Reading now.value and reveal.value here subscribes this composable to both states,
            // so a change to either recomposes the list with the new time or live flag.
            BoardList(
                board = board,
                state = state,
                now = now.value,
                isLive = reveal.value != null,
                onMark = onMark,
                onOpenScore = onOpenScore,
                onOpenGoal = onOpenGoal,
                onOpenDays = onOpenDays,
                onOpenReview = onOpenReview,
                onCheckInAsk = remember { { ask: LoopCheckInAsk -> checkingIn.value = ask } },
                onCommand = onRunLoop,
            )
        }
    }
}
