/*
 * Shows the mapped name for a language code, or the code itself when unmapped.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LanguageName(names: Map<String, String>, code: String) {
  Text(text = names[code] ?: code, color = Palette.ink, style = RelayType.body)
}
