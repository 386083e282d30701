/*
 * Renders, inside a lazy list item, a heading and then one line for each gap in the recorded day.
 * Each line shows the gap's time range, formatted by range with the day's zone and clock. When the
 * gap has a reason, the line adds a middle dot and then that reason. The class only holds these
 * inputs, and Item must be called within a LazyItemScope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.RecordedDay
import java.time.ZoneId

/** The spans of the day with nothing recorded, each with its reason when there is one. */
internal class DayGapsItem(
  private val day: RecordedDay,
  private val dayZone: ZoneId,
  private val clock: DayClock,
) {
  @Composable
  fun LazyItemScope.Item() {
    Column(
      modifier = Modifier.padding(top = 8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(
        text = stringResource(R.string.day_not_recorded),
        style = RelayType.rowTitle,
        color = Palette.inkMid,
      )
      // An empty gaps list leaves only the heading.
      for (gap in day.gaps) {
        // An empty reason drops the separator as well, so the line ends with the range rather than
        // a stray dot.
        val why =
          if (gap.why.isEmpty()) {
            range(gap.from, gap.to, dayZone, clock)
          } else {
            range(gap.from, gap.to, dayZone, clock) + " · " + gap.why
          }
        Text(text = why, style = RelayType.body, color = Palette.inkMid)
      }
    }
  }
}
