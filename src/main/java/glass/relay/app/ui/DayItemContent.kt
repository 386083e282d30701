package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DayTimeline
import glass.relay.bridge.day.DayWords
import java.io.File
import java.time.ZoneId

/**
 * Composes the rows of the day's timeline.
 *
 * @constructor
 *
 * @param items The timeline rows
 * @param column Each row's column text, by row id
 * @param gutter The time gutter width
 * @param onOpenRecord Opens the record of a day
 * @param date The day
 * @param clock Formats the times
 * @param zone The clock's zone
 * @param timeline Looks up the items
 * @param words The day's words
 * @param files The files of the day
 * @param openPicture Opens the picture section
 * @param onOpenNotes Opens the notes
 */
internal class DayItemContent(
    private val items: List<DayTimeline.Row>,
    private val column: Map<String, String>,
    private val gutter: Float,
    private val onOpenRecord: (String) -> Unit,
    private val date: String,
    private val clock: DayClock,
    private val zone: ZoneId,
    private val timeline: DayTimeline,
    private val words: DayWordsRes,
    private val files: Map<String, File>,
    private val openPicture: (String) -> Unit,
    private val onOpenNotes: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Composes one row in its own shape.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val row = items[index]
        // A row with no column entry gets an empty priority instead of null.
        val priority = column[row.id].orEmpty()

        // Each row shape composes its own line. Item and unread rows both open the record of this
        // screen's date, not a date of their own. Their opener is remembered on onOpenRecord and
        // date, so recomposing reuses the same lambda until either changes.
        when (row) {
            is DayTimeline.Row.Of -> ItemLine(
                item = row.item,
                id = row.id,
                timeline = timeline,
                priority = priority,
                gutter = gutter,
                clock = clock,
                words = words as DayWords,
                files = files,
                openPicture = openPicture,
                onOpenNotes = onOpenNotes,
                onOpenRecord = remember(onOpenRecord, date) { { onOpenRecord(date) } },
            )

            is DayTimeline.Row.Unread -> ClockLine(
                "",
                id = row.id,
                gutter = gutter,
                onOpened = remember(onOpenRecord, date) { { onOpenRecord(date) } },
            ) { ClockLabel(words, row) }

            is DayTimeline.Row.Now -> NowRule(clock.clock(row.instant, zone), gutter)
        }
    }
}
