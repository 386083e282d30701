/*
 * Renders the wide primary Practice pill, which asks the caller to open the practice page for the
 * given track.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.goals.GrowthTrack
import glass.relay.bridge.steer.ControlKind

/** The leading Practice button — opens the practice page. */
@Composable
fun LazyItemScope.GrowthPracticeItem(open: (GrowthPage) -> Unit, track: GrowthTrack) {
    Pill(
        label = stringResource(R.string.growth_practice),
        primary = true,
        enabled = true,
        tag = "growth.practice",
        kind = ControlKind.GO,
        wide = true,
        onClick = { open(GrowthPage.Practice(track.id)) },
    )
}
