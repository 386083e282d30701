/*
 * Renders one constraint from a card as a composable value. Invoking it emits the constraint text,
 * then the optional reason, goal and freed entries, and finally the answer controls. The answered,
 * edits, faults and editing state and the onRun callback pass unchanged to Answers, together with
 * the constraint's own id.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.LoopCard
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult

/**
 * Implementing the composable function type lets callers invoke an instance directly, as
 * ConstraintContent(...)(), inside any composable content.
 */
class ConstraintContent(
    private val constraint: LoopCard.Constraint,
    private val card: LoopCard,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val edits: SnapshotStateMap<String, String>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val faults: SnapshotStateMap<String, LoopResult.Failure>,
    private val editing: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CardFinding(constraint.constraint)
        // Each optional field is skipped when null, so a constraint with only its text shows no
        // empty rows.
        constraint.why?.let { CardNote(it) }
        constraint.goal?.let { CardFact(stringResource(R.string.card_goal), it) }
        constraint.freed?.let { CardFact(stringResource(R.string.card_freed), it) }
        // Answers is keyed by the constraint id, not by the card.
        Answers(card, answered, edits, onRun, faults, editing, constraint.id)
    }
}
