/*
 * Shows one lesson card: its problem as the finding, an optional evidence note, an optional
 * why-it-matters fact, then the shared Answers block. All interaction state belongs to the caller
 * and is handed to Answers with the lesson's id.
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

/** A lesson: the finding, its evidence if any, and why it matters. */
internal class TeardownCardScreenLessonContent(
    private val lesson: LoopCard.Lesson,
    private val card: LoopCard,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val edits: SnapshotStateMap<String, String>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val faults: SnapshotStateMap<String, LoopResult.Failure>,
    private val editingDelegate: MutableState<String?>,
) {
    @Composable
    fun Content() {
        CardFinding(lesson.problem)
        // Evidence is shown as a plain note without a label, and neither it nor the effect row
        // appears when null.
        lesson.evidence?.let { CardNote(it) }
        lesson.effect?.let { CardFact(stringResource(R.string.card_why_it_matters), it) }
        Answers(card, answered, edits, onRun, faults, editingDelegate, lesson.id)
    }
}
