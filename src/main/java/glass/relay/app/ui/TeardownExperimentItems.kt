/*
 * Renders one experiment entry of a lazy list: given a row index, invoke reads that element from
 * items and draws it inside a CardBox, passing along the card, constraintTitle, locale and the
 * shared answer, edit, fault and editing state.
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
import java.util.Locale

public class ItemContentLambda12(
  private val items: List<Any?>,
  private val card: LoopCard,
  private val constraintTitle: String,
  private val locale: Locale,
  private val answered: SnapshotStateMap<String, LoopCardDecision>,
  private val edits: SnapshotStateMap<String, String>,
  private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
  private val faults: SnapshotStateMap<String, LoopResult.Failure>,
  private val editing: MutableState<String?>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, i: Int) {
    // Precondition: i must be within items and that element must be a LoopCard.Experiment, or the
    // lookup or the cast throws.
    val experiment = items[i] as LoopCard.Experiment
    CardBox { TeardownCardScreenExperimentContent(experiment, card, constraintTitle, locale, answered, edits, onRun,
        faults, editing).Content() }
  }
}
