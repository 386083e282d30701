/*
 * Lazy-list row that shows the done-reminder count and flips the caller's show-done flag.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.day.Reminder

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.DoneToggleItem(
    done: List<Reminder>,
    showDone: MutableState<Boolean>,
) {
    // Each tap negates the held value, so repeated taps alternate between shown and hidden.
    DoneToggle(count = done.size, shown = showDone.value, onTap = { showDone.value = !showDone.value })
}
