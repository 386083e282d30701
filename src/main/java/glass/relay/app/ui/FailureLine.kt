package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import glass.relay.bridge.goals.LoopResult

/** Shows a failure as a readable line of text. */
@Composable
internal fun LazyItemScope.FailureLine(failure: LoopResult.Failure) {
    // Declared on LazyItemScope, so it only runs as a lazy-list item; faultLine supplies the
    // wording.
    Text(
        text = faultLine(failure),
        color = Palette.inkMid,
        fontSize = 14.sp,
    )
}
