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
import java.util.Locale

/**
 * 'Leak' — the title, its pattern, the measured figures, then what to
 * [delete][R.string.card_delete], what to do instead, who does it and how to
 * train it, the saving figure at the tail, followed by the answers.
 */
internal class LeakCardBody(
    private val leak: LoopCard.Leak,
    private val locale: Locale?,
    private val card: LoopCard,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val edits: SnapshotStateMap<String, String>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val faults: SnapshotStateMap<String, LoopResult.Failure>,
    private val editing: MutableState<String?>,
) : @Composable () -> Unit {
    /**
     * Fixed order: title, optional pattern note, every measured figure, the optional facts, then
     * the saving figure. Null parts emit nothing.
     */
    @Composable
    override operator fun invoke() {
        CardFinding(leak.title)
        leak.pattern?.let { CardNote(it) }
        // One row per measured figure.
        leak.measures(locale!!).forEach { FigureRow(it) }
        leak.delete?.let { CardFact(stringResource(R.string.card_delete), it) }
        leak.change?.let { CardFact(stringResource(R.string.card_instead), it) }
        leak.doer?.let { CardFact(stringResource(R.string.card_doer), it) }
        leak.train?.let { CardFact(stringResource(R.string.card_train), it) }
        // Needs a non-null locale here too, as for the measures above. A null saving adds no row.
        leak.saving(locale!!)?.let { FigureRow(it) }
        // The answers always close the body, after every figure and fact.
        Answers(card, answered, edits, onRun, faults, editing, leak.id)
    }
}
