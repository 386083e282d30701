package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.GrowthJournalEntry
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.goals.GrowthWire
import glass.relay.bridge.steer.ControlKind

// region Journal detail

private fun readEntry(state: MutableState<GrowthJournalEntry?>): GrowthJournalEntry? = state.value

private fun playEntry(
    entry: GrowthJournalEntry,
    actions: GrowthActions,
    playing: MutableState<Boolean>,
    result: MutableState<GrowthResult?>,
) {
    // If no play command can be built for this entry, nothing changes: playing stays as it was and
    // the last result is kept.
    val command = GrowthWire.journalPlay(entry.id) ?: return
    playing.value = true
    // A failure from an earlier run is cleared first, so it cannot be shown while the new run is
    // in progress.
    result.value = null
    actions.run(command) { r ->
        playing.value = false
        // Only a failed result is kept; a success leaves the result empty, so nothing is shown for
        // it.
        result.value = if (r.ok) null else r
    }
}

private fun readResult(state: MutableState<GrowthResult?>): GrowthResult? = state.value

private fun setCount(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

// Bumps the counter on a successful result, then hands the result on.
private fun countSuccess(
    count: MutableState<Int>,
    onResult: (GrowthResult) -> Unit,
): (GrowthResult) -> Unit =
    { r ->
        if (r.ok) setCount(count, count.value + 1)
        onResult(r)
    }

// endregion

// region Habits

@Composable
fun GrowthHabitsPage(
    state: GrowthState?,
    actions: GrowthActions,
    onBack: () -> Unit,
) {
    // A null state gives empty lists, so the empty state is shown.
    val habits = state?.habits.orEmpty()
    val today = state?.today.orEmpty()
    val workingId = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<GrowthResult?>(null) }
    val adding = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.ground),
    ) {
        PushedBar(stringResource(R.string.growth_habits), onBack, trailing = {
            Box(
                modifier =
                    Modifier.size(44.dp).tapClickable(
                        id = "growth.habit_add",
                        role = Role.Button,
                        kind = ControlKind.GO,
                        onClick = { adding.value = true },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Edit, stringResource(R.string.growth_add_habit), tint = Palette.ink)
            }
        },)

        // With no habits, the failure row is never shown, because it lives only in the list
        // branch.
        if (habits.isEmpty()) {
            EmptyState(
                Icons.Outlined.Repeat,
                R.string.growth_habits_empty,
            )
        } else {
            GrowthList {
                val failure = readResult(result)
                // The failure row appears only for a stored result that is not ok, and sits above
                // the list.
                if (failure != null && !failure.ok) {
                    item { HabitsFailureRow(result) }
                }
                item {
                    HabitsListItem(habits, today, actions, workingId, result)
                }
            }
        }
    }

    if (adding.value) {
        // Dismissing the sheet resets the flag that opened it.
        GrowthAddSheet(GrowthAdding.Habit, state, actions) { adding.value = false }
    }
}

// endregion
