package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import glass.relay.app.RelayApplication
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.PhotoRoll
import java.util.ArrayList
import java.util.HashSet

private fun fillRollGridItems(
  roll: PhotoRoll,
  headPx: Float,
  app: RelayApplication,
  names: Map<Int, PhotoRoll.Label>,
  day: DayClock,
  following: Boolean,
  selection: PhotoRoll.Selection,
  onOpen: (PhotoRoll.Item) -> Unit,
  onMoments: @Composable () -> Unit,
  grid: LazyGridScope,
) {
  // The head spans a full row and takes index 0, so roll item i sits at grid index i + 1.
  // MonthNames and rollScroll rely on this offset.
  grid.gridItem("head", { GridItemSpan(maxLineSpan) }, rollGridHead(headPx))
  roll.items.forEach { item ->
    grid.gridItem(
      key = item.id,
      content = rollGridItem(app, item, names, day, following, selection, onOpen),
    )
  }
  // The foot comes last, at index items.size + 1, and also spans a full row.
  grid.gridItem("foot", { GridItemSpan(maxLineSpan) }, rollGridFoot(onMoments))
}

/**
 * Draws a month pill over each visible label row that PhotoRoll draws in the grid. Recomposes
 * only when the set of shown labels changes.
 */
@Composable
private fun MonthNames(grid: LazyGridState, names: Map<Int, PhotoRoll.Label>, cols: State<Int>) {
  val visible by
    remember(names) {
      derivedStateOf {
        val shown = grid.layoutInfo.visibleItemsInfo.mapTo(HashSet()) { it.index }
        names.entries.filterTo(ArrayList()) { (group, label) ->
          group + 1 in shown && PhotoRoll.drawsInGrid(label, cols.value)
        }
      }
    }
  visible.forEach { (group, label) ->
    // Follows the label row's offset; parked far off screen once the row is not laid out.
    val pos =
      remember<Density.() -> IntOffset>(grid, group) {
        {
          grid.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == group + 1 }
            ?.offset ?: IntOffset(0, -100_000)
        }
      }
    Box(Modifier.offset(pos).padding(start = 12.dp, top = 12.dp), Alignment.TopStart) {
      MonthPill(label.heading)
    }
  }
}

private data class RollScroll(val headPx: Double, val stride: Int)

/** Scroll position below the head, read from the first visible roll item in 1..anchor and its
 *  row pitch, else from the head item's bottom edge. Double.MAX_VALUE when neither is visible. */
private fun rollScroll(grid: LazyGridLayoutInfo, cols: Int, anchor: Int, headPx: Float): RollScroll {
  val visible = grid.visibleItemsInfo
  val item = visible.firstOrNull { it.index in 1..anchor }
  val pitch = grid.mainAxisItemSpacing + (item?.size?.height ?: 0)
  return when {
    // If the pitch is only the spacing, the item has zero height and cannot give a row pitch, so
    // the head edge is used instead.
    item != null && pitch > grid.mainAxisItemSpacing ->
      RollScroll((headPx - (item.offset.y - (item.index - 1) / cols * pitch)).toDouble(), pitch)
    else -> {
      val head = visible.firstOrNull { it.index == 0 }
      if (head == null) {
        RollScroll(Double.MAX_VALUE, pitch)
      } else {
        RollScroll(
          (headPx - (head.offset.y + head.size.height + grid.mainAxisItemSpacing)).toDouble(),
          pitch,
        )
      }
    }
  }
}

/**
 * Whether the grid sits at its foot: true with nothing visible, false unless the last item is
 * visible, otherwise PhotoRoll decides from the last item's overhang past the viewport in dp.
 */
internal fun atFoot(grid: LazyGridLayoutInfo, density: Float): Boolean {
  val last = grid.visibleItemsInfo.lastOrNull() ?: return true
  if (last.index != grid.totalItemsCount - 1) return false
  return PhotoRoll.followsFoot(
    0.0,
    (last.offset.y + last.size.height - grid.viewportEndOffset).toDouble() / density,
  )
}

/** Adds a keyed grid item whose content does not use the item scope. */
private fun LazyGridScope.gridItem(
  key: Any?,
  span: (LazyGridItemSpanScope.() -> GridItemSpan)? = null,
  content: @Composable () -> Unit,
) {
  item(key = key, span = span) { content() }
}
