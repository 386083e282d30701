package glass.relay.app.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * What letting go of the keyboard means: focus is cleared by force, then the software keyboard,
 * if there is one, is hidden.
 */
class KeyboardAway(private val focus: FocusManager, private val keys: SoftwareKeyboardController?) {
    fun now() {
        // Forced, so focus clears even when the focused element would keep it.
        focus.clearFocus(true)
        keys?.hide()
    }
}
