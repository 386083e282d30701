/*
 * Forwards the board and the days callback unchanged to BoardDaysRowGroup, adding only the lazy
 * item receiver scope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.goals.GoalsBoard

@Composable
internal fun LazyItemScope.BoardDaysItem(
    board: GoalsBoard,
    onOpenDays: () -> Unit,
) {
    BoardDaysRowGroup(
        board = board,
        onOpenDays = onOpenDays,
    )
}
