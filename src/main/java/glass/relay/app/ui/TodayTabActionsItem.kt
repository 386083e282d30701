/*
 * Renders the Today tab's action column as a lazy list item. It shows a meal-logging button, an
 * optional busy note and a note built from the last fitness result. The item only writes
 * `choosing` and only reads `busy` and `result`. The caller owns all three states and must watch
 * `choosing` to start logging.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessLogOption
import glass.relay.bridge.fitness.FitnessResult
import glass.relay.bridge.fitness.FitnessState
import glass.relay.bridge.steer.ControlKind

@Composable
internal fun LazyItemScope.TodayTabActionsItem(
    day: FitnessState,
    hasCamera: Boolean,
    choosing: MutableState<Boolean>,
    busy: MutableState<Int?>,
    result: MutableState<FitnessResult>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Only offer meal logging when at least one log option is available
        if (FitnessLogOption.offered(day.can, hasCamera).isNotEmpty()) {
            Action(stringResource(R.string.fitness_log_meal), "fitness.log_meal", ControlKind.GO) {
                // Only raises the flag; the caller decides what `choosing` being true opens and is
                // responsible for setting it back.
                choosing.value = true
            }
        }
        // `busy` holds a string resource id while work runs; null hides the note, and a non-null
        // value must be a real resource id.
        busy.value?.let { Note(stringResource(it)) }
        // The result note is always drawn, whatever `sentence()` produces for the current result.
        Note(sentence(result.value))
    }
}
