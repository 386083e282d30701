/*
 * Shows the track's retention as one grouped row holding a whole-number percent, or a dash when no
 * retention is shown.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.goals.GrowthTrack

import java.text.NumberFormat
import java.util.Locale

/** Remembered — the shown retention as a plain percent. */
@Composable
fun LazyItemScope.GrowthRememberedItem(track: GrowthTrack) {
    GrowthGroup {
        GrowthRow(
            glyph = Icons.Outlined.Psychology,
            title = stringResource(R.string.growth_remembered),
            value = track.retentionShown?.let {
                // The percent formatter multiplies by 100 and keeps no fraction digits, so 0.834
                // reads as 83% in an English locale; the formatting follows the device's default
                // locale.
                NumberFormat.getPercentInstance(Locale.getDefault())
                    .apply { maximumFractionDigits = 0 }
                    .format(it)
            } ?: "—",
        )
    }
}
