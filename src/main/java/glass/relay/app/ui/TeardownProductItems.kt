/*
 * Renders one lesson entry of a lazy list: invoke reads the element at the row index from items
 * and draws it in a CardBox with the card and its shared answer, edit, fault and editing state.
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

public class ItemContentLambda15(
  private val items: List<Any?>,
  private val card: LoopCard,
  private val answered: SnapshotStateMap<String, LoopCardDecision>,
  private val edits: SnapshotStateMap<String, String>,
  private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
  private val faults: SnapshotStateMap<String, LoopResult.Failure>,
  private val editing: MutableState<String?>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, i: Int) {
    // The as cast requires the element at i to be a LoopCard.Lesson; any other type throws
    // ClassCastException.
    val lesson = items[i] as LoopCard.Lesson
    CardBox { TeardownCardScreenLessonContent(lesson, card, answered, edits, onRun, faults, editing).Content() }
  }
}
