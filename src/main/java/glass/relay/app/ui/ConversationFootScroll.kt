package glass.relay.app.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/**
 * How far, in pixels, the bottom of the last row (plus the content padding after it) sits below the
 * viewport's end: 0 when it is exactly there, positive when it is still below, negative when above.
 * Returns 0 for an empty list, and null when the last item isn't among the visible items.
 */
fun LazyListState.footBelowPx(): Int? {
    val layout = layoutInfo
    if (layout.totalItemsCount == 0) return 0
    val last = layout.visibleItemsInfo.lastOrNull() ?: return null
    if (last.index != layout.totalItemsCount - 1) return null
    // For example, offset 900, size 300, padding 16 and viewport end 1200 leave 16 pixels below.
    val below = last.offset + last.size + layout.afterContentPadding - layout.viewportEndOffset
    return below
}

/**
 * The size of the last item, or null if it isn't among the visible items.
 */
fun LazyListState.lastItemSize(): Int? {
    val layout = layoutInfo
    val last = layout.visibleItemsInfo.lastOrNull() ?: return null
    if (last.index != layout.totalItemsCount - 1) return null
    return last.size
}

/**
 * Scrolls to the very end of the list. If the last item isn't visible, first jumps to it with
 * [LazyListState.scrollToItem] (or animates there); then measures how far its bottom still is below
 * the viewport's end and scrolls by that remainder.
 *
 * @param animated animate the scroll instead of jumping.
 */
suspend fun LazyListState.scrollToFoot(animated: Boolean) {
    val items = layoutInfo.totalItemsCount
    if (items == 0) return
    if (footBelowPx() == null) {
        if (animated) animateScrollToItem(items - 1) else scrollToItem(items - 1)
    }
    // Measured again because the jump only brings the last item into view, and a tall item can
    // still hang below the end.
    val below = footBelowPx() ?: return
    // A negative value means the list already ends above the viewport's end, so only a positive
    // remainder is scrolled.
    if (below <= 0) return
    if (animated) animateScrollBy(below.toFloat()) else scrollBy(below.toFloat())
}
