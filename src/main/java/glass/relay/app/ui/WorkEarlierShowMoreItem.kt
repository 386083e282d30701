/*
 * Renders a full-width row that asks for older work items through actions.more and tracks the
 * fetch in a MutableState that the caller owns. The flag is set before the call and cleared only
 * inside the callback given to more, so the row's enabled state and label depend on that callback
 * running.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

/**
 * The show-earlier row: a tap asks for the next older page; while that fetch is in
 * flight the label shows the loading text and the tap is disabled.
 */
@Composable
internal fun LazyItemScope.WorkEarlierShowMoreItem(actions: WorkActions, fetchingMore: MutableState<Boolean>) {
    // The flag flips to true before actions.more is called, so the next recomposition disables the
    // tap while the fetch is under way. If more never invokes its callback, the row stays disabled
    // and keeps the loading label.
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 44.dp)
            .tapClickable(
                "work.earlier.show_earlier", ControlKind.SET, enabled = !fetchingMore.value, onClick = {
                    fetchingMore.value = true
                    actions.more { fetchingMore.value = false }
                }, role = Role.Button
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The label reads the same flag as enabled, so the text and the tap state always switch
        // together.
        Text(
            text = stringResource(if (fetchingMore.value) R.string.feed_loading else R.string.feed_show_earlier),
            color = Palette.inkMid,
            style = RelayType.body.copy(fontWeight = FontWeight.Medium)
        )
    }
}
