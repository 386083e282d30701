/*
 * Shows one flagged row which, when clicked, sets the shared adding flag to true so that
 * composables reading that state recompose.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

/**
 * Holds only the adding flag, which this row sets and never clears, so resetting it falls to the
 * flag's other holders.
 */
class GoalsAddItem(
    private val adding: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Rows {
            // GO control kind and the finance.goals.add test tag go straight to LineRow.
            LineRow(
                Icons.Outlined.Flag,
                stringResource(R.string.finance_goal_add),
                control = ControlKind.GO,
                testTag = "finance.goals.add",
                onClick = { adding.value = true },
            )
        }
    }
}
