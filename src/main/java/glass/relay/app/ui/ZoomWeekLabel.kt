package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The label of the week choice in the zoom menu. */
@Composable
internal fun ZoomWeekLabel(weekWord: String) {
    // Same style and color as ZoomMonthLabel, so both choices match.
    Text(
        weekWord,
        style = RelayType.body,
        color = Palette.ink,
    )
}
