/*
 * Draws a title bar's text in the palette's mid ink, kept to one line with soft wrapping off.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

@Composable
private fun TitleBarText(shown: String, style: androidx.compose.ui.text.TextStyle) {
    Text(shown, color = Palette.inkMid, softWrap = false, maxLines = 1, style = style)
}
