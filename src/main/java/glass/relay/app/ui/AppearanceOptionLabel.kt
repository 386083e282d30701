package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import glass.relay.bridge.design.AppearanceChoice

/** The label shown for one appearance choice in the appearance row. */
@Composable
internal fun AppearanceOptionLabel(option: AppearanceChoice) {
    // Every choice gets the same ink colour and body style; only the word differs.
    Text(appearanceWord(option), color = Palette.ink, style = RelayType.body)
}
