/*
 * Renders the standing at index as a card with its id as the detail text. The card gets an open
 * action only when the standing has a goal.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.bridge.goals.GoalStanding

@Composable
internal fun LazyItemScope.BoardStandingItem(
    index: Int,
    items: List<GoalStanding>,
    onOpenGoal: (String) -> Unit,
) {
    val item = items[index]
    val goal = item.goal
    GoalStandingCard(
        standing = item,
        onOpen =
            goal?.let {
                // Keyed on both the callback and the goal, so the opener is rebuilt when either
                // one changes.
                remember(onOpenGoal, it) { GoalOpener(onOpenGoal, it) }
            },
        detail = item.id,
    )
}
