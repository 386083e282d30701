/*
 * Shows every floor as a row inside one rounded card and retires floors optimistically. Tapping
 * retire adds the floor's id to the shared retired list and clears the shared fault before sending
 * the retire command through onRun. If the callback gets a non-null failure, the id comes back out
 * and the failure is stored in fault. A null result leaves the floor retired.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopFloor
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopWire

@Composable
internal fun LazyItemScope.FloorsScreenFloorsItem(
    floors: List<LoopFloor>,
    onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    retired: SnapshotStateList<String>,
    fault: MutableState<LoopResult.Failure?>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Palette.surface, RoundedCornerShape(24.dp))
                .padding(horizontal = 16.dp),
    ) {
        // Rows appear in list order, and each row's retire action captures its own floor's id.
        floors.forEach { floor ->
            FloorRow(
                floor = floor,
                onRetire = {
                    retired.add(floor.id)
                    fault.value = null
                    onRun(LoopWire.retireFloor(floor.id)) { failure ->
                        // Undo the optimistic retire when the command fails
                        if (failure != null) {
                            retired.remove(floor.id)
                            // The error is set only after the rollback, so the shown fault matches
                            // a floor that is visible again. The next retire tap clears it.
                            fault.value = failure
                        }
                    }
                },
            )
        }
    }
}
