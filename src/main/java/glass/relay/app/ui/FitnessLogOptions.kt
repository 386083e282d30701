/*
 * Lists the logging choices returned by FitnessLogOption.offered for the day's abilities and
 * camera availability, with a string label for each. Tapping a row clears the caller's choosing
 * flag and then acts on the choice. Glasses sends a meal-look command through run, together with a
 * status string. Camera calls the camera callback, Library opens the image picker, and Words sets
 * the caller's typing flag.
 */
package glass.relay.app.ui

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.bridge.fitness.FitnessCommand
import glass.relay.bridge.fitness.FitnessLogOption
import glass.relay.bridge.fitness.FitnessState
import glass.relay.bridge.fitness.FitnessWire
import glass.relay.bridge.steer.ControlKind

/**
 * The "how to log" menu: one row per [FitnessLogOption] offered for the day and the camera's
 * availability. Picking a row closes the menu and starts that way of logging.
 */
@Composable
internal fun FitnessLogOptions(
  day: FitnessState,
  hasCamera: Boolean,
  run: (FitnessCommand, Int) -> Unit,
  camera: () -> Unit,
  library: TrackedLauncher<androidx.activity.result.PickVisualMediaRequest>,
  choosing: MutableState<Boolean>,
  typing: MutableState<Boolean>,
) {
  Column {
    for (option in FitnessLogOption.offered(day.can, hasCamera)) {
      val label =
        when (option) {
          FitnessLogOption.Glasses -> R.string.fitness_log_glasses
          FitnessLogOption.Camera -> R.string.fitness_log_camera
          FitnessLogOption.Library -> R.string.fitness_log_library
          FitnessLogOption.Words -> R.string.fitness_log_words
        }
      // All rows share one id and the consent kind. The lowercased option name, such as "camera",
      // tells the rows apart.
      RowLine(
        label = stringResource(label),
        id = "fitness.log_option",
        kind = ControlKind.CONSENT,
        item = option.name.lowercase(),
      ) {
        // This is cleared before every action, so the choice menu is dismissed whichever branch
        // runs next.
        choosing.value = false
        when (option) {
          FitnessLogOption.Glasses -> run(FitnessWire.mealLook(), R.string.fitness_glasses_looking)
          FitnessLogOption.Camera -> camera()
          FitnessLogOption.Library -> {
            // The picker is limited to images, so videos cannot be chosen.
            library.launch(
              androidx.activity.result.PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
              )
            )
          }
          FitnessLogOption.Words -> typing.value = true
        }
      }
    }
  }
}
