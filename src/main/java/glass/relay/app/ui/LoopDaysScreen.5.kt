package glass.relay.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R

// One card line: the label takes the remaining width, the value sits at the end.
@Composable
private fun CardLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = Palette.inkMid,
            fontSize = 16.sp,
            modifier = Modifier.weight(1f),
        )
        // This Text has no weight, so the Row measures it first at its natural width. The weighted
        // label gets only what is left and wraps when space is tight.
        Text(text = value, color = Palette.ink, fontSize = 16.sp)
    }
}

/**
 * Row with a target icon, the given priority text and the "today's priority"
 * caption beneath it.
 */
@Composable
private fun PriorityRow(label: String) {
    // heightIn comes before padding, so the 56dp minimum includes the 8dp top and bottom padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative. With a null description, accessibility services skip it and the
        // two texts carry the meaning.
        Icon(
            imageVector = Icons.Outlined.TrackChanges,
            contentDescription = null,
            tint = Palette.ink,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = label,
                color = Palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.loop_todays_priority),
                color = Palette.inkMid,
                fontSize = 14.sp,
            )
        }
    }
}
