package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import glass.relay.bridge.goals.LoopCheckInDraft

/** The text field for what pulled the operator, written back into the check-in draft. */
@Composable
internal fun PulledField(draftState: MutableState<LoopCheckInDraft>) {
    // Each edit replaces the draft with a copy, keeping every field except pulled.
    var draft by draftState
    Field(draft.pulled) { draft = draft.copy(pulled = it) }
}
