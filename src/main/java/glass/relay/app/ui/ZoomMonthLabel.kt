package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The label of the month choice in the zoom menu. */
@Composable
internal fun ZoomMonthLabel(monthWord: String) {
    // Same style and color as ZoomWeekLabel, so both choices match.
    Text(
        monthWord,
        style = RelayType.body,
        color = Palette.ink,
    )
}
