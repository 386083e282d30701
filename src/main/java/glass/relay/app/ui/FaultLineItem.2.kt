package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import glass.relay.bridge.goals.LoopResult

/** Lazy list item showing a failure as a muted line of text. */
@Composable
internal fun LazyItemScope.FaultLineItem(f: LoopResult.Failure) {
    // Muted colour at 14sp shows the failure as a quiet line of text.
    Text(faultLine(f), color = Palette.inkMid, fontSize = 14.sp)
}
