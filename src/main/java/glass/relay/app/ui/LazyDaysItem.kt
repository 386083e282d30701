/*
 * Places the "Days" group in a lazy list by wrapping DaysGroupContent in DaysGroup. Loop state,
 * the command runner and the shared fault, hour and check-in states are passed through unchanged,
 * so the caller keeps ownership of them.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopState

/** Lazy list item that shows the "Days" group. */
@Composable
internal fun LazyItemScope.LazyDaysItem(
    loop: LoopState,
    onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    fault: MutableState<LoopResult.Failure?>,
    hour: MutableState<Int>,
    checkingIn: MutableState<LoopCheckInAsk?>,
) {
    DaysGroup {
        DaysGroupContent(loop, onRun, fault, hour, checkingIn)
    }
}
