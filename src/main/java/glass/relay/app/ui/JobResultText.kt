package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The job result row's text: ink in the body style. */
@Composable
internal fun JobResultText(text: String) {
    // Same color and style as DoneCardText, so the two rows read alike.
    Text(text = text, color = Palette.ink, style = RelayType.body)
}
