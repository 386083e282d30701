package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

@Composable
fun SetupLink(title: String, id: String, kind: ControlKind, onClick: () -> Unit) {
    // The 44dp minimum keeps the tap area at least that tall even for a short title.
    Box(
        modifier =
            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .tapClickable(id = id, kind = kind, onClick = onClick, role = Role.Button),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = Palette.inkMid,
            style = RelayType.body,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun GlassesRow(name: String) {
    // Clip must precede background so the fill takes the rounded shape, and padding comes after so
    // the 20dp inset sits inside the fill.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Palette.surface)
                .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description; the name beside it carries the meaning.
        Icon(Glyph.glasses, null, modifier = Modifier.size(20.dp), tint = Palette.ink)
        // Names longer than two lines are cut off.
        Text(name, color = Palette.ink, maxLines = 2, style = RelayType.headline.copy(fontWeight = FontWeight(500)))
    }
}
