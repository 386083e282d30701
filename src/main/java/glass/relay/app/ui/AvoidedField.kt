/*
 * Binds the avoided text of a shared check-in draft to a text field.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import glass.relay.bridge.goals.LoopCheckInDraft

@Composable
internal fun AvoidedField(draftState: MutableState<LoopCheckInDraft>) {
    var draft by draftState
    // Each edit stores a new copy of the draft, so the state change triggers recomposition.
    Field(draft.avoided) { draft = draft.copy(avoided = it) }
}
