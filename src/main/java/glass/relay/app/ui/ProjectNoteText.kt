package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The project's note in body type. */
@Composable
private fun ProjectNoteText(note: String) {
    // An empty note still renders a Text, just with no characters.
    Text(note, color = Palette.inkMid, style = RelayType.body)
}
