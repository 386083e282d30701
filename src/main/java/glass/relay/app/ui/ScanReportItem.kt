/*
 * Lazy-list entry that delegates straight to ScanReport with its scan and kind.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.fitness.FitnessScan

class ScanReportItem(val scan: FitnessScan, val kind: FitnessScan.Kind) {
    @Composable
    fun LazyItemScope.Content() {
        ScanReport(scan, kind)
    }
}
