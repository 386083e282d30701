/*
 * Renders the header row of the day list. It shows a single-line heading, marked as a heading for
 * accessibility, that is derived from the shown value and the locale. A recorded-length line
 * appears beneath it when one is available.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import glass.relay.bridge.day.DayTimeline
import glass.relay.bridge.day.RecordedDay

import java.util.Locale

/**
 * Header inside `LazyColumn`: heading + optional recorded summary.
 *
 * Headingen kommer fra `DayTimeline.heading(…)`.
 */
@Composable
fun LazyItemScope.DayRecordHeaderItem(
    locale: Locale,
    day: RecordedDay?,
    shown: MutableState<String>,
    words: DayWordsRes,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // Reading shown.value here subscribes this item, so any write to that state elsewhere
        // recomposes the heading.
        val title = DayTimeline.heading(shown.value, locale)
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            color = Palette.ink,
            maxLines = 1,
            style = RelayType.largeTitle,
        )
        val dur = day?.recordedLength
        // Skipped when day is null or has no recordedLength, leaving only the heading.
        if (dur != null) {
            Text(words.recorded(dur), style = RelayType.body, color = Palette.inkMid)
        }
    }
}
