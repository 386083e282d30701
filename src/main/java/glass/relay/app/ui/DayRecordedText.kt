/*
 * Composable text that shows the recorded label, built from a timeline row's length, in mid ink.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import glass.relay.bridge.day.DayTimeline

internal class DayRecordedText(private val words: DayWordsRes, private val row: DayTimeline.Row) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The row must be Unread, or this cast throws.
        val label = words.recorded((row as DayTimeline.Row.Unread).length)
        Text(text = label, color = Palette.inkMid, style = RelayType.body)
    }
}
