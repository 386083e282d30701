/*
 * Wraps the listen rows in a GrowthGroup, passing items, actions and the shared starting and fault
 * states straight through.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.GrowthItem
import glass.relay.bridge.goals.GrowthResult

@Composable
fun GrowthListenItem(
    items: List<GrowthItem>,
    actions: GrowthActions,
    starting: MutableState<String?>,
    fault: MutableState<GrowthResult?>,
) {
    GrowthGroup { GrowthListenRows(items, actions, starting, fault) }
}
