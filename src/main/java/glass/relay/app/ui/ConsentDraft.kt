package glass.relay.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The editable recording-consent choices: two observable switches, both on by default.
 */
class ConsentDraft {
    /**
     * Backed by Compose state, so flipping a switch recomposes its readers.
     */
    var activity by mutableStateOf(true)
    var conversations by mutableStateOf(true)
}
