/*
 * Runs a meal photo upload from a Compose screen. The busy state holds the string resource id of
 * the progress message. Each failure clears busy and writes a failed FitnessResult with an empty
 * first field into result. On success, busy stays set and control passes to onCommand.
 */
package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessCommand
import glass.relay.bridge.fitness.FitnessResult
import glass.relay.bridge.fitness.FitnessVerb
import glass.relay.bridge.fitness.FitnessWire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Prepares the photo at uri, uploads it and runs a meal photo command with the returned token.
internal suspend fun sendPicture(context: Context, onCommand: (FitnessCommand, Int) -> Unit, busy: androidx.compose.runtime.MutableState<Int?>, uri: Uri, result: androidx.compose.runtime.MutableState<FitnessResult?>, actions: FitnessActions) {
    busy.value = R.string.fitness_sending_photo
    // Decoding runs on the IO dispatcher, and a null result means the photo could not be opened.
    val prepared = withContext(Dispatchers.IO) { prepare(context, uri, 1280) }
    if (prepared == null) {
        busy.value = null
        result.value = FitnessResult("", FitnessVerb.MealPhoto.wire, false, context.getString(R.string.fitness_couldnt_open_photo))
        return
    }
    // Any exception thrown by upload becomes a null token, so it takes the same failure path as a
    // missing command.
    val token = runCatching { actions.upload(prepared.bytes, prepared.width, prepared.height, "meal.jpg") }.getOrNull()
    val command = token?.let { FitnessWire.mealPhoto(it) }
    if (command == null) {
        busy.value = null
        result.value = FitnessResult("", FitnessVerb.MealPhoto.wire, false, context.getString(R.string.fitness_couldnt_send_photo))
    } else {
        // Busy is not cleared here, so the working message replaces the sending message until the
        // caller changes it.
        onCommand(command, R.string.fitness_working)
    }
}
