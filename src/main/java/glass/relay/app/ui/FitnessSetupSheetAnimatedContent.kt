/*
 * Picks one of three views from `showForm` and `phase`. The form reads and writes the shared
 * `draft` and `fields` states through its answer composables, and hands `type` to the typed
 * answers. The save button is gated on the draft's completeness and calls `save`. Failures are
 * reported inside the form, while the done and saving cards replace it entirely.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessFormat
import glass.relay.bridge.fitness.FitnessProfileDraft
import glass.relay.bridge.fitness.FitnessProfileFields
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

/**
 * Content of the setup sheet's animated switch: the scrolling profile form while [showForm] is set,
 * otherwise the saved card once the phase is done, or the saving card while it is still under way.
 */
@Composable
internal fun FitnessSetupSheetAnimatedContent(
    showForm: Boolean,
    draft: MutableState<FitnessProfileDraft>,
    fields: MutableState<FitnessProfileFields>,
    format: FitnessFormat,
    locale: Locale,
    phase: MutableState<FitnessPhase>,
    type: (FitnessProfileFields) -> Unit,
    save: () -> Unit,
) {
    // `showForm` is checked first, so the form stays up whatever the phase is; phase only decides
    // between the two cards once the form is hidden.
    if (showForm) {
        // Padding added after `verticalScroll` sits inside the scrolled content, so the keyboard,
        // navigation-bar and 48dp bottom insets become extra scroll room rather than shrinking the
        // visible area.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            FitnessSheetHeader(stringResource(R.string.fitness_about_you))
            Question(R.string.fitness_units) {
                UnitsAnswer(draft, fields, locale)
            }
            Question(R.string.fitness_sex) {
                SexAnswer(draft)
            }
            Question(R.string.fitness_year_of_birth) {
                // Year of birth, height and both weights receive `fields` together with the `type`
                // callback; the other answers here get only `draft`, plus `format` or `locale`
                // where needed.
                YearOfBirthAnswer(fields, type)
            }
            Question(R.string.fitness_height) {
                HeightAnswer(draft, fields, type)
            }
            Question(R.string.fitness_weight_now) {
                WeightNowAnswer(format, fields, type)
            }
            Question(R.string.fitness_goal_weight) {
                GoalWeightAnswer(format, fields, type)
            }
            Question(R.string.fitness_how_active) {
                ActivityAnswer(draft)
            }
            // Pace only matters once a goal weight has been given.
            if (draft.value.goalKg?.let { it > 0.0 } == true) {
                Question(R.string.fitness_pace) {
                    PaceAnswer(format, draft)
                }
            }
            Question(R.string.fitness_train_days) {
                TrainDaysAnswer(draft)
            }
            Question(R.string.fitness_equipment) {
                EquipmentAnswer(draft)
            }
            Question(R.string.fitness_experience) {
                ExperienceAnswer(draft)
            }

            (phase.value as? FitnessPhase.Failed)?.let { failed ->
                FitnessFault(failed.sentence)
            }

            // `enabled` is read from `draft.value` during composition, so any draft change that
            // flips `isComplete` recomposes the button's state.
            FitnessPrimary(
                name = "fitness.setup.save",
                kind = ControlKind.SEND,
                label = stringResource(R.string.fitness_save),
                enabled = draft.value.isComplete,
                onClick = save,
            )
        }
    } else if (phase.value == FitnessPhase.Done) {
        FitnessDone(stringResource(R.string.fitness_all_saved))
    } else {
        // Any phase other than `Done` lands here once the form is hidden, `Failed` included.
        FitnessWaiting(stringResource(R.string.fitness_saving))
    }
}
