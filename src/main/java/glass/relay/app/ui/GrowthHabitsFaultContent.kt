/*
 * Draws a lazy-list item that shows the current fault from a shared MutableState as a GrowthFault
 * message.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.goals.GrowthResult

class GrowthHabitsFaultContent(private val faultDelegate: MutableState<GrowthResult?>) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // Reading the state inside composition makes the item redraw when the fault changes;
        // nothing is drawn when growthSentence returns null.
        growthSentence(faultDelegate.value)?.let { GrowthFault(it) }
    }
}
