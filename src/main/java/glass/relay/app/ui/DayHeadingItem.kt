/*
 * Lazy-list item that shows the date heading, with actions to clear the chosen date, step through
 * days, or open the calendar at this date.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.day.DayTimeline
import java.util.Locale

internal class DayHeadingItem(private val date: String, private val locale: Locale, private val onToday: Boolean, private val shown: MutableState<String>, private val today: String, private val onOpenCalendar: (String) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(p1: LazyItemScope) {
        // Each lambda is remembered against the values it captures, so it is rebuilt only when
        // those change, and clearing sets shown to an empty string.
        DateLine(
        heading = DayTimeline.heading(date, locale),
        onToday = onToday,
        onClear = remember<() -> Unit>(shown) { { shown.value = "" } },
        onStep = remember<(Int) -> Unit>(date, shown, today) { { delta -> step(date, today, shown, delta) } },
        onCalendar = remember<() -> Unit>(onOpenCalendar, date) { { onOpenCalendar(date) } },
    )
    }
}
