package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopReview
import glass.relay.bridge.goals.LoopState
import glass.relay.bridge.goals.overrides
import glass.relay.bridge.goals.personsWord
import glass.relay.bridge.steer.ControlKind

import java.util.Locale

// The verdict card's content: the verdict as a state line, then the finding, its reason and
// its figures.
//
// When the verdict names an experiment and can be answered, the card also carries the answer.
// Once the person's word on the experiment is recorded, that state shows; while an answer is
// being saved, a saving note shows; otherwise one button per possible answer is offered.
// A failed answer is noted below.
internal class VerdictContent(
    private val verdict: LoopReview.Verdict,
    private val locale: Locale,
    private val answerable: Boolean,
    private val loop: LoopState?,
    private val overruled: SnapshotStateMap<String, Boolean>,
    private val verdictFaults: SnapshotStateMap<String, LoopResult.Failure>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        verdictLabel(verdict.verdict)?.let { StateLine(it.first, it.second) }
        if (verdict.title.isNotEmpty()) Finding(verdict.title)
        verdict.reason?.let { Note(it) }
        for (figure in verdict.figures(locale)) {
            FigureRow(figure)
        }
        val name = verdict.experiment
        // The answer section needs all three: an experiment name, answerability, and a loop state
        // to read the recorded word from.
        if (name != null && answerable && loop != null) {
            // A recorded answer takes the place of the choice.
            val decided = loop.personsWord(verdict)
            val choice = loop.overrides(verdict)

            // Buttons show only while the name has no entry in overruled. A true entry without a
            // recorded word shows the saving note, and a false entry shows neither.
            if (overruled[name] == true && decided == null) Note(stringResource(R.string.checkin_saving))
            else if (decided != null) experimentLabel(decided)?.let { StateLine(it.first, it.second) }
            else if (choice.isNotEmpty() && overruled[name] == null) Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button is tagged name.wire, so experiment "walk" with wire "yes" gives
                // "walk.yes".
                for (body in choice) Box(Modifier.weight(1f)) {
                    PillButton(
                        text = experimentAnswer(body),
                        onClick = remember(name, body.ordinal, onRun) {
                            // The handler is remembered per name, answer ordinal and onRun, and is
                            // rebuilt only when one of these changes.
                            OverruleAction(name, body, overruled, verdictFaults, onRun)
                        },
                        detail = "$name.${body.wire}",
                        kind = ControlKind.ANSWER,
                        id = "loop.review.verdict_answer",
                    )
                }
            }
            // A fault for this experiment is noted beneath whichever state above applies.
            verdictFaults[name]?.let { Note(faultLine(it)) }
        }
    }
}
