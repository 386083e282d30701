package glass.relay.bridge.conversation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The silent switch held as one state, together with whether an answer was kept
 *  while it was on. */
class QuietSwitch(on: Boolean) {
    data class State(val on: Boolean, val kept: Boolean = false)

    private val _state = MutableStateFlow(State(on))
    val state: StateFlow<State> = _state
    val on: Boolean get() = _state.value.on

    /** Turns the switch on or off; an actual change clears [State.kept]. */
    fun set(on: Boolean) {
        // An unchanged switch returns the same state, so kept survives and nothing new is emitted.
        _state.update { current ->
            if (current.on == on) current else State(on = on)
        }
    }

    /** Marks an answer as kept, only while the switch is on. */
    fun answerKept() {
        // update may rerun this lambda when writes race, so it only derives a state from current.
        _state.update { current ->
            if (current.on && !current.kept) current.copy(kept = true) else current
        }
    }
}
