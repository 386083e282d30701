/*
 * Turns a DayTimeline.Empty value into the shared EmptyItem row, mapping its glyph through glyph()
 * and its line through emptyLine().
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.day.DayTimeline

/** The empty-day block: its glyph and its line. */
internal class DayEmptyItem(
    private val empty: DayTimeline.Empty,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.EmptyItem(
            glyph = empty.glyph.glyph(),
            line = emptyLine(empty.line),
        )
    }
}
