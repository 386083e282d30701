/*
 * Shows the empty-state placeholder for a day line, choosing an hourglass icon for days presented
 * as UNREAD and a book icon otherwise, with text from emptyLine(line).
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.runtime.Composable

import glass.relay.bridge.day.DayLine
import glass.relay.bridge.day.RecordedDay

@Composable
fun LazyItemScope.EmptyLineItem(day: RecordedDay, line: DayLine) {
    val icon = if (day.presentation == RecordedDay.Presentation.UNREAD) {
        Icons.Outlined.HourglassEmpty
    } else {
        Icons.Outlined.Book
    }
    EmptyItem(icon, emptyLine(line))
}
