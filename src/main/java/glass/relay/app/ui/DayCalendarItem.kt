/*
 * Builds one lazy-list row holding a single calendar link. Activating the link passes this item's
 * stored date string to the supplied callback, so each row opens its own day.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

/** A link to the calendar, opened at this day's date. */
internal class DayCalendarItem(
    private val onOpenCalendar: (String) -> Unit,
    private val date: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The Box pushes the link 24 dp below the previous row and pins it to the top start
        // corner.
        Box(modifier = Modifier.padding(top = 24.dp), contentAlignment = Alignment.TopStart) {
            // The GO control kind and the phrase name go to LensFoot beside the visible label. The
            // lambda captures date when the row is composed.
            LensFoot(
                icon = Icons.Outlined.CalendarToday,
                label = stringResource(R.string.day_week_and_month),
                phraseName = "day.week_and_month",
                cmd = ControlKind.GO,
                onAct = { onOpenCalendar(date) },
            )
        }
    }
}
