/*
 * Renders a loop failure as one line of mid-tone 14 sp text, taking its wording from faultLine.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import glass.relay.bridge.goals.LoopResult

@Composable
internal fun LazyItemScope.FloorsScreenFaultItem(failure: LoopResult.Failure) {
    Text(
        text = faultLine(failure),
        color = Palette.inkMid,
        fontSize = 14.sp,
    )
}
