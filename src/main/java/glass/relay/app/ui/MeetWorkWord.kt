/*
 * Shows the given words as body text in the mid-tone ink color.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun MeetWorkWord(words: String) {
    Text(words, color = Palette.inkMid, style = RelayType.body)
}
