package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import glass.relay.app.RelayApplication
import glass.relay.bridge.box.BoxDirectoryFault
import glass.relay.bridge.people.MobileNumber
import glass.relay.bridge.people.MobileNumberLookup
import glass.relay.bridge.people.MobileNumberOutcome
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the typed number to the account and shows either the refusal or the confirmation.
 * After a successful save the field is refreshed with the number as now recorded.
 */
suspend fun phoneNumberSubmit(
    busySignal: MutableState<Boolean>,
    app: RelayApplication,
    typed: MutableState<String>,
    readFailed: MutableState<BoxDirectoryFault?>,
    shown: MutableState<MobileNumberOutcome?>,
    saved: MutableState<MobileNumberOutcome?>,
) {
    // Set before the write starts, so the busy signal covers the whole network write.
    busySignal.value = true
    // Off the main thread; the device country is passed only when known.
    val outcome = withContext(Dispatchers.IO) {
        app.ownNumber.write(typed.value, Locale.getDefault().country.takeIf { it.isNotEmpty() })
    }
    // Busy ends once the write returns, so the re-read below runs while the screen is no longer
    // busy.
    busySignal.value = false
    // Any earlier read failure is dropped once a write returns, whatever its outcome.
    readFailed.value = null
    if (outcome == MobileNumberOutcome.Saved) {
        // A saved number clears any earlier refusal.
        shown.value = null
        saved.value = outcome
        // Show the number as now recorded on the account.
        val found = withContext(Dispatchers.IO) { app.ownNumber.read() }
        // Any other lookup result leaves the field holding what was typed.
        if (found is MobileNumberLookup.Recorded) {
            typed.value = MobileNumber.spelled(found.value)
        }
    } else {
        // A refusal clears any earlier confirmation, so at most one of the two is set.
        saved.value = null
        shown.value = outcome
    }
}
