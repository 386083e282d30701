/*
 * Holds one app-wide open flag, false at start, which show sets true and close sets false.
 */
package glass.relay.app.meet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the app-wide glasses-pairing sheet is open.
 */
object GlassesPairing {
    private val state = MutableStateFlow(value = false)
    /**
     * Read-only view, so only show and close can change the flag.
     */
    val open: StateFlow<Boolean> = state.asStateFlow()

    fun show() {
        state.value = true
    }

    fun close() {
        state.value = false
    }
}
