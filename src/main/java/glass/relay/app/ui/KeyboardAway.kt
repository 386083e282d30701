package glass.relay.app.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import glass.relay.bridge.shell.ShellKeyboard
import glass.relay.bridge.shell.ShellNav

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

@Composable
fun rememberKeyboardAway(): KeyboardAway {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    return remember(focus, keyboard) { KeyboardAway(focus, keyboard) }
}

/** Hides the keyboard when [ShellKeyboard] says a change of nav or cover dismisses it. */
@Composable
fun ShellKeyboardWatch(nav: ShellNav, cover: ShellKeyboard.Cover?) {
    val away = rememberKeyboardAway()
    // Plain array slots keep the last nav and cover across recompositions without triggering
    // another one. On the first composition each slot holds the current value, so each check
    // compares a value with itself.
    val seen = remember { arrayOf<Any?>(nav, cover) }
    SideEffect {
        if (ShellKeyboard.dismisses(seen[0] as ShellNav, nav) ||
            ShellKeyboard.dismisses(seen[1] as ShellKeyboard.Cover?, cover)
        ) {
            away.now()
        }
        // Updated after the check, so the next comparison is against the values from this
        // composition.
        seen[0] = nav
        seen[1] = cover
    }
}

/** Hides the keyboard on a tap or on a vertical scroll by the user. */
fun Modifier.keyboardAwayOnTapOrScroll(away: KeyboardAway): Modifier = this
    .nestedScroll(object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Fling and programmatic scrolls, and purely horizontal ones, leave the keyboard up.
            if (source == NestedScrollSource.UserInput && available.y != 0f) away.now()
            // Consumes nothing, so the scroll reaches the scrollable unchanged.
            return Offset.Zero
        }
    })
    .pointerInput(away) {
        detectTapGestures(onTap = { away.now() })
    }
