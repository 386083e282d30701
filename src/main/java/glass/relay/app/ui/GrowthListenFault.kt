/*
 * Shows a GrowthFault only when growthSentence yields a sentence for the current fault.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.GrowthResult

@Composable
fun GrowthListenFault(fault: MutableState<GrowthResult?>) {
    growthSentence(fault.value)?.let { GrowthFault(it) }
}
