/*
 * Draws a row for each listening item and turns a tap into a play command. The shared `starting`
 * holds the id of the one item whose play is in flight. A row shows busy while its id matches, and
 * any other tap is ignored until the run's callback clears it. `fault` keeps the last failed
 * result.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.goals.GrowthItem
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthWire

/**
 * One row per listening item. A play marks its item as starting until the result comes back, and
 * keeps a failed result as the fault.
 */
internal class GrowthGoalRowsGroup(
    private val listening: List<GrowthItem>,
    private val actions: GrowthActions,
    private val starting: MutableState<String?>,
    private val fault: MutableState<GrowthResult?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        listening.forEach { item ->
            val busy = starting.value == item.id
            // The lambda is remembered per item and actions, and it reads `starting` and `fault`
            // when tapped.
            val onPlay =
                remember<() -> Unit>(item, actions) {
                    {
                        // A null command means nothing runs and no state changes.
                        GrowthWire.listenPlay(item.id)?.let { command ->
                            if (starting.value == null) {
                                starting.value = item.id
                                fault.value = null
                                actions.run(command) {
                                    starting.value = null
                                    // Success clears the fault, and a failure stores the whole
                                    // result.
                                    fault.value = if (it.ok) null else it
                                }
                            }
                        }
                    }
                }
            GrowthItemRow(item, busy, onPlay)
        }
    }
}
