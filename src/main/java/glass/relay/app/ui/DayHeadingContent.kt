package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.day.NoteList

/** The body of one calendar-day heading row in the grouped list. */
internal class DayHeadingContent(private val day: NoteList.Day) {
    @Composable
    fun LazyItemScope.invoke() {
        // Shows the day's title as a section heading.
        Heading(day.title)
    }
}
