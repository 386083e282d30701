/*
 * Draws one lazy-list item with a row for each journal entry currently in the pager's state, each
 * titled by its formatted date. Tapping a row passes GrowthPage.Entry for that row to the open
 * callback.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.goals.GrowthDay
import glass.relay.bridge.goals.GrowthJournalRow
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.steer.ControlKind

class GrowthJournalRowsContent(
    private val pager: MutableState<GrowthPager<GrowthJournalRow>>, private val growth: GrowthState?,
    private val open: (GrowthPage) -> Unit,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        GrowthGroup {
            pager.value.rows.forEach { row ->
                val day = GrowthDay.entry(row.date, growth?.today.orEmpty())
                // Adds the year to the date only when withYear is set, and shows the raw row.date
                // when GrowthDay.entry returns null.
                val date = day?.let { dateText(it.date, if (it.withYear) "EEEEdMMMMy" else "EEEEdMMMM") } ?: row.date
                GrowthRow(
                    glyph = entryGlyph(row.kind),
                    title = date,
                    value = null,
                    detail = listOfNotNull(row.preview, row.word).joinToString("\n").ifEmpty { null },
                    controlName = "growth.entry",
                    controlKind = ControlKind.GO,
                    controlId = row.id,
                    onClick = { open(GrowthPage.Entry(row)) },
                )
            }
        }
    }
}
