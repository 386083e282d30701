/*
 * Renders a row per listen item; tapping starts playback through actions, with starting marking
 * the one item in flight and fault holding the last failure.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.goals.GrowthItem
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthWire

@Composable
fun GrowthListenRows(
    items: List<GrowthItem>,
    actions: GrowthActions,
    starting: MutableState<String?>,
    fault: MutableState<GrowthResult?>,
) {
    for (item in items) {
        val on = starting.value == item.id
        // Rebuilt only when item or actions change; starting is read at tap time, so later state
        // changes still apply.
        val tap = remember(item, actions) {
            {
                val command = GrowthWire.listenPlay(item.id)
                // Only one item may be starting at a time.
                if (command != null && starting.value == null) {
                    starting.value = item.id
                    fault.value = null
                    actions.run(command) { r ->
                        starting.value = null
                        // On completion starting is released, and only a result that is not ok
                        // stays as the fault.
                        fault.value = if (r.ok) null else r
                    }
                }
            }
        }
        GrowthItemRow(item, on, tap)
    }
}
