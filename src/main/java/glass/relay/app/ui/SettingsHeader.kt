/*
 * Builds the glasses header on the settings screen: a centred column with the glasses picture, the
 * name in headline type, and a battery pill below. The pill appears only when BatteryPill.of
 * returns a non-null Shown for the status. BatteryPillView turns that Shown into one localized
 * sentence. That sentence is both the visible label and the only accessibility description of the
 * pill row.
 */
package glass.relay.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.glasses.BatteryPill

/** The photo's height, in dp. */
private const val PHOTO_HEIGHT = 96

// The glasses' picture, their name and the battery pill.
@Composable
internal fun GlassesHeader(name: String, status: AIGlassesStatus) {
    // spacedBy puts the 12dp gap only between children that are drawn, so when the pill is omitted
    // no empty gap is left below the name.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 4.dp),
    ) {
        // The glasses picture at the top of the screen. Drawn whole, never cropped.
        Image(
            painter = painterResource(R.drawable.glasses_hero),
            contentDescription = stringResource(R.string.settings_glasses_picture, name),
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .height(PHOTO_HEIGHT.dp)
                .clip(RoundedCornerShape(20.dp)),
        )
        // The same name is also formatted into the picture's content description above, so the
        // header is announced by name even before this text.
        Text(name, style = RelayType.headline, color = Palette.ink)
        // Glanceable charge. Omitted outright when there is no level to show.
        BatteryPill.of(status)?.let { shown ->
            BatteryPillView(shown)
        }
    }
}

/**
 * Takes a non-null Shown, so callers decide elsewhere whether a pill exists at all.
 */
@Composable
private fun BatteryPillView(shown: BatteryPill.Shown) {
    // Picks one of three string resources by shown.words and formats shown.percent into it. The
    // result feeds both the visible Text and the row's contentDescription, so the label and the
    // announcement always match.
    val words = when (shown.words) {
        BatteryPill.Words.Charging -> stringResource(R.string.settings_battery_charging, shown.percent)
        BatteryPill.Words.Low -> stringResource(R.string.settings_battery_low, shown.percent)
        BatteryPill.Words.Percent -> stringResource(R.string.settings_battery_percent, shown.percent)
    }
    // The icon is decorative; the adjacent words carry it, so one announcement
    // covers the whole pill.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(CircleShape)
            .background(Palette.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clearAndSetSemantics { contentDescription = words },
    ) {
        // The glyph comes from shown.level and the tint from shown.low, fields read separately
        // from shown.words. Breathing runs only when the level is Charging.
        Icon(
            imageVector = Glyph.battery(shown.level),
            contentDescription = null,
            tint = if (shown.low) Palette.live else Palette.inkMid,
            // Charging breathes.
            modifier = Modifier
                .size(17.dp)
                .breathing(shown.level == BatteryPill.Level.Charging),
        )
        // maxLines = 1 keeps the pill one line tall; longer translated text is cut rather than
        // wrapped.
        Text(words, style = RelayType.meta, color = Palette.ink, maxLines = 1)
    }
}
