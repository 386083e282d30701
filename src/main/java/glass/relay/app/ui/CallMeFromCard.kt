package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.people.MobileNumber
import glass.relay.bridge.people.MobileNumberOutcome

/**
 * Saves the typed number through the model. On success the refusal clears and
 * the box shows the saved number spelled out; any other outcome is shown as the
 * refusal.
 */
suspend fun callMeFromCard(
    focus: FocusManager,
    model: FirstConversationModel,
    saving: MutableState<Boolean>,
    typed: MutableState<String>,
    refusal: MutableState<MobileNumberOutcome?>,
) {
    // Focus is cleared first so the keyboard closes before the save starts.
    focus.clearFocus()
    saving.value = true
    val outcome = model.callMe(typed.value)
    // A null outcome leaves both the refusal and the box as they were; only the saving flag is
    // reset.
    if (outcome != null) {
        if (outcome == MobileNumberOutcome.Saved) {
            refusal.value = null
            // Spell what was saved, not what is in the box.
            model.knownNumber?.let { typed.value = MobileNumber.spelled(it) }
        } else {
            refusal.value = outcome
        }
    }
    saving.value = false
}
