package glass.relay.app.meet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the currently open First Conversation request, or null when none is open.
 */
object FirstConversationLauncher {

    private val state = MutableStateFlow<MeetRequest?>(null)
    /**
     * Read-only view, so only open and close can change the request.
     */
    val request: StateFlow<MeetRequest?> = state.asStateFlow()

    /** Start a First Conversation, replacing any open one. */
    fun open(request: MeetRequest) {
        // StateFlow drops a value equal to the current one, so reopening an equal request notifies
        // no collectors.
        state.value = request
    }

    /** Close the open First Conversation. Idempotent. */
    fun close() {
        state.value = null
    }
}
