/*
 * Draws the current notice as one full-width centred line in mid ink and the meta type style,
 * padded 20 dp at the sides and 8 dp above.
 */
package glass.relay.app.viewer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType

/** Shows the current notice as one centred line; empty while there is none. */
@Composable
fun AnimatedVisibilityScope.NoticeBanner(notice: MutableState<String?>) {
    // Reading notice.value here recomposes the text when the state changes; a null notice shows an
    // empty string instead of removing the Text.
    Text(
        notice.value ?: "",
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp),
        color = Palette.inkMid,
        style = RelayType.meta,
        textAlign = TextAlign.Center,
    )
}
