package glass.relay.app.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

import kotlin.math.max

/** Two content slots: the first only holds its place (it is measured so the layout is as tall as the taller slot, but never placed); the second is placed at the top-left. */
internal object HoldsPlaceMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val block = measurables[0]
        val titleHold = measurables[1]
        // Dropping minHeight lets each slot take its natural height, so the layout height is the
        // taller slot and not the caller's minimum.
        val free = constraints.copy(minHeight = 0)
        val blockPhs = block.map { it.measure(free) }
        // An empty slot counts as height 0.
        val topH = blockPhs.maxOfOrNull { it.height } ?: 0
        val titlePhs = titleHold.map { it.measure(free) }
        val bottomH = titlePhs.maxOfOrNull { it.height } ?: 0
        val h = max(topH, bottomH)
        return layout(constraints.maxWidth, h) {
            // Only the second slot is placed; the first only sets the height.
            titlePhs.forEach { it.place(0, 0) }
        }
    }
}
