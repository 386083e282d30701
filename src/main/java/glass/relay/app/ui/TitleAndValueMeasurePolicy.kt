package glass.relay.app.ui

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp

/**
 * Title + right-aligned value for a settings row.
 *
 * With no value, the title fills the full width. Otherwise the title takes its
 * natural width when title, gap and value fit side by side; if they don't, the
 * title is capped at the larger of half the width and what is left after the
 * value's natural width. The value gets the remainder, and both are centred
 * vertically.
 */
internal val TitleAndValueMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val parentWidth = constraints.maxWidth
    // At least one child, the title, is required. A second child, if present, is the value.
    val title = measurables[0]
    val value = measurables.getOrNull(1)
    if (value == null) {
        // With no value, the title is forced to the full parent width.
        val placeable = title.measure(constraints.copy(minWidth = parentWidth))
        layout(parentWidth, placeable.height) { placeable.placeRelative(0, 0) }
    } else {
        val gap = 16.dp.roundToPx()
        val titleNatural = title.maxIntrinsicWidth(constraints.maxHeight)
        val valueNatural = value.maxIntrinsicWidth(constraints.maxHeight)
        // When both don't fit side by side, the title still keeps at least half the width.
        val titleMaxWidth = if (titleNatural + gap + valueNatural > parentWidth) {
            // Example at 1x density, with a parent of 300, a title of 200 and a value of 150: 366
            // > 300, so the cap is min(200, max(150, 134)) = 150. The value then gets 134.
            minOf(titleNatural, maxOf(parentWidth / 2, parentWidth - gap - valueNatural))
        } else {
            titleNatural
        }
        val placeableTitle = title.measure(
            constraints.copy(minWidth = 0, maxWidth = titleMaxWidth),
        )
        // This goes negative when the parent is narrower than twice the gap and the title takes
        // half. Constraints reject a negative maxWidth.
        val remaining = (parentWidth - placeableTitle.width - gap).coerceAtLeast(0)
        val placeableValue = value.measure(constraints.copy(minWidth = 0, maxWidth = remaining))
        // Including minHeight keeps the row at least as tall as the caller requires.
        val contentHeight = maxOf(
            placeableTitle.height,
            placeableValue.height,
            constraints.minHeight,
        )
        layout(parentWidth, contentHeight) {
            val titleY = (contentHeight - placeableTitle.height) / 2
            val valueY = (contentHeight - placeableValue.height) / 2
            placeableTitle.placeRelative(0, titleY)
            // The value sits flush with the end edge. placeRelative mirrors it in RTL layouts.
            placeableValue.placeRelative(
                x = parentWidth - placeableValue.width,
                y = valueY,
            )
        }
    }
}
