/*
 * Renders a goal header as a column of up to three texts: a title, then the goal's why and latest
 * note when present.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import glass.relay.bridge.goals.GrowthGoal
import glass.relay.bridge.goals.GrowthTrack

/** The goal header — goal text (title weight), the why, the latest note. */
@Composable
fun LazyItemScope.GrowthGoalHeaderItem(goal: GrowthGoal?, track: GrowthTrack?) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title falls back from goal text to track topic to a dash, so the header still shows
        // a title when both are null.
        Text(
            text = goal?.text ?: track?.topic ?: "—",
            style = RelayType.title,
            color = Palette.ink,
        )
        goal?.why?.let { Text(it, style = RelayType.body, color = Palette.ink) }
        goal?.latest?.let { Text(it, style = RelayType.body, color = Palette.inkMid) }
    }
}
