/*
 * Lists the goals as rows in one Rows container and records fund or remove taps by storing the
 * tapped goal in the matching shared state.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceGoal

class GoalsPageItem(
    private val goals: List<FinanceGoal>,
    private val funding: MutableState<FinanceGoal?>,
    private val removing: MutableState<FinanceGoal?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Rows {
            // Divided gets each index, including 0 for the first goal.
            goals.forEachIndexed { i, goal ->
                Divided(i)
                // Each lambda captures its own goal, so a tap records that exact goal rather than
                // the last one iterated.
                GoalRow(
                    goal = goal,
                    onFund = { funding.value = goal },
                    onRemove = { removing.value = goal },
                )
            }
        }
    }
}
