package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.GrowthItem
import glass.relay.bridge.goals.GrowthResult

/** The listening items as one group, each row busy while its play is starting. */
internal class GrowthGoalItemLambda(
    private val listening: List<GrowthItem>,
    private val actions: GrowthActions,
    private val starting: MutableState<String?>,
    private val fault: MutableState<GrowthResult?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The group is rebuilt on each composition and holds no state. Starting and fault live in
        // the passed MutableStates.
        GrowthGroup { GrowthGoalRowsGroup(listening, actions, starting, fault).invoke() }
    }
}
