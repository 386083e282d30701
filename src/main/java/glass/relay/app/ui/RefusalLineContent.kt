package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows the refusal line, or nothing when there is none. */
@Composable
internal fun AnimatedVisibilityScope.RefusalLineContent(
    refusalLine: String?,
) {
    // A null line becomes empty text, so the padded Text still takes up space rather than
    // disappearing.
    Text(
        text = refusalLine.orEmpty(),
        style = RelayType.body,
        color = Palette.live,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
