package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.bridge.goals.LoopDay
import glass.relay.bridge.steer.ControlKind

// Card with the day's suggested adjustment, its optional reason and floors note, and buttons
// that decline (false) or accept (true) the adjustment.
@Composable
private fun AdjustmentCard(day: LoopDay, onAccept: (Boolean) -> Unit) {
    // spacedBy puts 8.dp only between children that are actually emitted, so a missing reason or
    // floors note leaves no blank gap.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // A null content description marks the icon as decorative; accessibility services read
            // only the text beside it.
            Icon(Icons.Outlined.Tune, null, tint = Palette.ink, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            // A null adjustment renders as empty text rather than hiding the row, so the icon and
            // both buttons still show.
            Text(
                day.adjustment.orEmpty(),
                color = Palette.ink,
                fontSize = 16.sp,
            )
        }
        day.adjustmentReason?.let { reason ->
            Text(reason, color = Palette.inkMid, fontSize = 14.sp)
        }
        day.floorsNote?.let { note ->
            Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Outlined.Shield, null, tint = Palette.inkMid, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text(note, color = Palette.inkMid, fontSize = 14.sp)
            }
        }
        // Decline comes first, so it sits to the left of accept.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PillButton(
                stringResource(R.string.not_now_loop),
                "loop.adjustment.not_now",
                ControlKind.ANSWER,
            ) { onAccept(false) }
            // Both buttons share ControlKind.ANSWER and differ only in label, id string and the
            // Boolean passed on.
            PillButton(
                stringResource(R.string.adjustment_do_it),
                "loop.adjustment.do_it",
                ControlKind.ANSWER,
            ) { onAccept(true) }
        }
    }
}
