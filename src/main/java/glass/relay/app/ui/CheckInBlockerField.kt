package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.goals.LoopCheckInDraft

/** The blocker text field; edits are written back into the draft. */
@Composable
internal fun CheckInBlockerField(draft: MutableState<LoopCheckInDraft>) {
    // Each keystroke replaces the whole draft with a copy, keeping its other fields.
    Field(
        value = draft.value.blocker,
        onValueChange = { draft.value = draft.value.copy(blocker = it) },
    )
}
