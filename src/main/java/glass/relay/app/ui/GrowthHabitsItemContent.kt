/*
 * Draws a single lazy-list item holding one GrowthGroup with a row for each habit, showing whether
 * it is done today, its weekly count, or a saving label. Tapping a row that is not done builds the
 * request with GrowthWire.habitDid and hands it to actions.run. The saving and fault states belong
 * to the caller, so changes made here redraw every composable that reads them. Only one save can
 * run at a time, because saving holds the id of the habit being saved.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.goals.GrowthHabit
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthWire
import glass.relay.bridge.steer.ControlKind

class GrowthHabitsItemContent(
    private val habits: List<GrowthHabit>, private val today: String, private val actions: GrowthActions,
    private val saving: MutableState<String?>, private val fault: MutableState<GrowthResult?>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        GrowthGroup {
            habits.forEach { habit ->
                val done = habit.isDone(today)
                // The value shows the saving label only on the row whose id matches saving, and
                // the weekly count on every other row.
                GrowthRow(
                    glyph = if (done) Icons.Outlined.CheckCircle else habitGlyph(habit.kind),
                    title = habit.name,
                    value = if (saving.value == habit.id) stringResource(R.string.growth_saving) else habitCount(habit.doneThisWeek, habit.perWeek),
                    detail = if (done) stringResource(R.string.growth_done_today) else null,
                    controlName = "growth.habit_done",
                    controlKind = ControlKind.SET,
                    controlId = habit.id,
                    onClick = {
                        val argumentsJson = GrowthWire.habitDid(habit.id)
                        if (!done && saving.value == null && argumentsJson != null) {
                            // Once saving is set, every row's check above fails until the callback
                            // clears it, so taps made during a save are dropped.
                            saving.value = habit.id
                            // Any old fault is cleared before the new request so it does not stay
                            // on screen while this one runs.
                            fault.value = null
                            actions.run(argumentsJson) {
                                saving.value = null
                                // A successful result clears the fault, and a failed result is
                                // kept so it can be shown.
                                fault.value = if (it.ok) null else it
                            }
                        }
                    },
                )
            }
        }
    }
}
