/*
 * Adapts ConstraintContent into lazy list item content. It takes the same seven arguments and,
 * when invoked, builds a ConstraintContent and calls it inside CardBox.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import glass.relay.bridge.goals.LoopCard
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult

/**
 * The (LazyItemScope) -> Unit type matches the shape of a lazy list item content lambda, so an
 * instance can be passed where one is expected.
 */
class ConstraintItem(
    private val constraint: LoopCard.Constraint,
    private val card: LoopCard,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val edits: SnapshotStateMap<String, String>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val faults: SnapshotStateMap<String, LoopResult.Failure>,
    private val editing: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The trailing () calls the new ConstraintContent inside CardBox's content lambda.
        CardBox { ConstraintContent(constraint, card, answered, edits, onRun, faults, editing)() }
    }
}
