package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

// Action bar shown while photos are selected.
// It lays out the share, ask and delete controls in rows and boxes.
@Composable
private fun ActionBar(
    shareEnabled: Boolean,
    askActive: Boolean,
    deleteEnabled: Boolean,
    onShare: () -> Unit,
    onAsk: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Palette.ground).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both side boxes have equal weight, so they split the leftover width evenly and keep the
        // pill centred whatever its label width.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            BarGlyph(Icons.Outlined.Share, stringResource(R.string.photos_share),
                "photos.selection.share", ControlKind.LEAVE, shareEnabled, onShare)
        }
        // Taps reach onAsk only while askActive. Clip comes before background so the fill is
        // round, and padding comes after the tap handler so the 24 dp sides also respond. The pill
        // is at least 44 dp tall.
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .clip(CircleShape)
                .background(if (askActive) Palette.ink else Palette.surface)
                .tapClickable("photos.selection.ask", ControlKind.SEND, enabled = askActive, role = Role.Button, onClick = onAsk)
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon and label share one color, which is set against the pill's fill in each state.
            val contentColor = if (askActive) Palette.ground else Palette.inkDim
            // The label beside it already names the action.
            Icon(
                imageVector = Glyph.chat,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = contentColor,
            )
            // A single line keeps the pill at one row of text.
            Text(
                text = stringResource(R.string.photos_ask_relay),
                style = RelayType.button,
                color = contentColor,
                maxLines = 1,
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            BarGlyph(Icons.Outlined.Delete, stringResource(R.string.photos_delete),
                "photos.selection.delete", ControlKind.DELETE, deleteEnabled, onDelete)
        }
    }
}
