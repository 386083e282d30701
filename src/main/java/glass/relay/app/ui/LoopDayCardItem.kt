/*
 * Holds one LoopDay and, when invoked inside a lazy list item, draws it with DayCard.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.goals.LoopDay

/** Card for one loop day. */
internal class LoopDayCardItem(private val day: LoopDay) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DayCard(day)
    }
}
