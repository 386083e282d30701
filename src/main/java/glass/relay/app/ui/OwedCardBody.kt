package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.LoopCard
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopFormat
import glass.relay.bridge.goals.LoopResult
import java.util.Locale

/**
 * 'Owed' — what is owed, then only the facts that are filled: who it's owed
 * to, since when (as a day formatted for [locale]), what it is waiting on and
 * the next step, each as its own [CardFact] line, followed by the answers.
 */
internal class OwedCardBody(
    private val owed: LoopCard.OpenItem,
    private val locale: Locale?,
    private val card: LoopCard,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val edits: SnapshotStateMap<String, String>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val faults: SnapshotStateMap<String, LoopResult.Failure>,
    private val editing: MutableState<String?>,
) : @Composable () -> Unit {
    /**
     * Emits lines in a fixed order, with the answers always last. A fact whose value is null is
     * left out entirely rather than shown empty.
     */
    @Composable
    override operator fun invoke() {
        CardFinding(owed.what)
        owed.who?.let { CardFact(stringResource(R.string.card_owed_to), it) }
        // Requires a non-null locale, since !! throws otherwise. The line is skipped when the day
        // format yields null.
        LoopFormat.day(owed.since, locale!!)?.let { CardFact(stringResource(R.string.card_waiting_since), it) }
        owed.waiting?.let { CardFact(stringResource(R.string.card_waiting_for), it) }
        owed.next?.let { CardFact(stringResource(R.string.card_next_step), it) }
        Answers(card, answered, edits, onRun, faults, editing, owed.id)
    }
}
