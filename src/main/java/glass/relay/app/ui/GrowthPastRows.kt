/*
 * Lists the past goals on the pager's current page, each as a flag row with the goal text and the
 * line pastLine builds for it.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthPastGoal

/** One row per past goal on the current page. */
@Composable
internal fun GrowthPastRows(pager: MutableState<GrowthPager<GrowthPastGoal>>) {
    for (goal in pager.value.rows) {
        GrowthRow(Icons.Outlined.Flag, goal.text, null, pastLine(goal))
    }
}
