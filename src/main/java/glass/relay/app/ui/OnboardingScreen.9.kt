package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.TrackError
import glass.relay.bridge.onboarding.OnboardingGlyph
import glass.relay.bridge.steer.ControlKind

/**
 * A card telling the user that a setup step is blocking: the [glyph], the
 * [line] describing the step and, when [buttonLabel] is given, a button that
 * runs [onClick]. A non-null [error] is reported to telemetry.
 */
@Composable
fun SetupBlockedCard(
    glyph: ImageVector,
    line: String,
    buttonLabel: String? = null,
    error: String? = null,
    id: String,
    kind: ControlKind,
    onClick: () -> Unit = {},
) {
    // Reports the error, if any, to telemetry.
    if (error != null) {
        TrackError(error)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Top alignment keeps the icon beside the first line when the text wraps.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed 36dp box, wider than the 28dp icon, keeps the text starting at the same
            // offset whatever glyph is drawn.
            Box(
                modifier = Modifier.width(36.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Null contentDescription keeps accessibility services from announcing the icon;
                // the text carries the meaning.
                Icon(
                    imageVector = glyph,
                    contentDescription = null,
                    tint = Palette.inkMid,
                    modifier = Modifier.size(28.dp),
                )
            }
            // Weight 1f gives the text the remaining row width, so long lines wrap inside the
            // card.
            Text(
                text = line,
                color = Palette.ink,
                style = RelayType.body,
                modifier = Modifier.weight(1f),
            )
        }
        // With no label, onClick, id and kind go unused. The button sits 12dp of column spacing
        // plus 8dp of padding, 20dp in all, below the row.
        if (buttonLabel != null) {
            // Spaced a little below the text row.
            Box(modifier = Modifier.padding(top = 8.dp)) {
                PillButton(buttonLabel, true, true, onClick, id, kind)
            }
        }
    }
}

/**
 * Maps an [OnboardingGlyph] to the icon the screen draws for it.
 */
fun glyphOf(glyph: OnboardingGlyph): ImageVector = when (glyph) {
    // The when has no else branch, so adding an OnboardingGlyph value fails to compile until it is
    // mapped here.
    OnboardingGlyph.Ai -> Icons.Outlined.AutoAwesome
    OnboardingGlyph.SignIn -> Glyph.signIn
    OnboardingGlyph.Glasses -> Glyph.glasses
    OnboardingGlyph.GlassesCode -> Icons.Outlined.Key
    OnboardingGlyph.Cloud -> Icons.Outlined.Cloud
    OnboardingGlyph.Computer -> Icons.Outlined.Computer
    OnboardingGlyph.Name -> Icons.Outlined.Badge
    OnboardingGlyph.PhoneNumber -> Icons.Outlined.Phone
}
