/*
 * Lazy-list entry that wraps ScanHistoryContent in Card, passing scan and shown through unchanged.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.fitness.FitnessScan

class ScanHistoryItem(val scan: FitnessScan, val shown: MutableState<FitnessScan?>) {
    @Composable
    fun LazyItemScope.Content() {
        Card {
            // ScanHistoryContent holds no state, so creating it on every composition is cheap.
            ScanHistoryContent(scan, shown).Content()
        }
    }
}
