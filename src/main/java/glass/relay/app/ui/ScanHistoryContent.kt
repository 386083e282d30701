/*
 * One row for a past scan: the scan date on the left and its overall value on the right. Clicking
 * the row stores the scan in shown.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessScan
import glass.relay.bridge.steer.ControlKind
import java.text.DateFormat
import java.util.Date

class ScanHistoryContent(val scan: FitnessScan, val shown: MutableState<FitnessScan?>) {
    @Composable
    fun Content() {
        RowLine(
            stringResource(
                R.string.fitness_scanned,
                DateFormat.getDateInstance(DateFormat.MEDIUM, locale()).format(Date(scan.atMs)),
            ),
            overall(scan)?.toString() ?: "—",
            id = "fitness.scan.history", kind = ControlKind.SET, item = scan.id,
            onClick = remember(shown, scan) { { shown.value = scan } },
        )
    }
}
