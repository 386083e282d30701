package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A quiet line under a row or a card; a [fault] is set in full ink so it reads as one. */
@Composable
fun Note(text: String, fault: Boolean = false) {
    Text(text, color = if (fault) Palette.ink else Palette.inkMid, style = RelayType.meta)
}
