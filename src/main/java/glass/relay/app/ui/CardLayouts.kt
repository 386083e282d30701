package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// At this font scale the layouts stack a single column, because side-by-side stops fitting.
const val ACCESSIBILITY_SCALE = 1.6f

// Field/value pairs as one column at huge text: side-by-side stops fitting long values, and a
// multi-line value belongs under its label, not in a width-starved second column.
@Composable
fun FieldRows(rows: List<FieldLine>) {
    if (rows.isEmpty()) return
    val meta = RelayType.meta
    val value = RelayType.figures(RelayType.body)
    if (LocalDensity.current.fontScale >= ACCESSIBILITY_SCALE) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            for (row in rows) {
                Column(
                    Modifier.semantics(mergeDescendants = true) {},
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(row.label, style = meta, color = Palette.inkMid)
                    Text(row.value, style = value, color = Palette.ink)
                }
            }
        }
        return
    }
    // Children alternate label, value. The label column takes its intrinsic width, capped at
    // half the row so a long label wraps instead of evicting the value, and the value gets
    // everything that is left. Each pair is aligned on its first baseline.
    val hGap = with(LocalDensity.current) { 16.dp.roundToPx() }
    val vGap = with(LocalDensity.current) { 8.dp.roundToPx() }
    val measurePolicy = remember(hGap, vGap) { MeasurePolicy { measurables, constraints ->
        val rowMax = constraints.maxWidth
        val labels = measurables.filterIndexed { i, _ -> i % 2 == 0 }
        val values = measurables.filterIndexed { i, _ -> i % 2 == 1 }
        // `maxOf` is safe here because the early return leaves `rows` non-empty.
        val labelWidth = minOf(
            labels.maxOf { it.maxIntrinsicWidth(Constraints.Infinity) },
            rowMax / 2,
        )
        val l = labels.map { it.measure(Constraints(maxWidth = labelWidth)) }
        val v = values.map {
            // This goes negative only when half the row is narrower than `hGap`.
            it.measure(Constraints(maxWidth = (rowMax - labelWidth - hGap).coerceAtLeast(0)))
        }
        var y = 0
        // Each row emits exactly one label and one value, so `l` and `v` have the same size.
        val tops = List(l.size) { i ->
            val lb = l[i][FirstBaseline]
                .takeIf { it != AlignmentLine.Unspecified } ?: 0
            val vb = v[i][FirstBaseline]
                .takeIf { it != AlignmentLine.Unspecified } ?: 0
            // The child with the smaller baseline is pushed down so both first baselines line up.
            val baseline = maxOf(lb, vb)
            y += if (i == 0) 0 else vGap
            val top = y
            // The row ends at the lower bottom of the two children once each is shifted to the
            // shared baseline.
            y = maxOf(y + (baseline - lb) + l[i].height, y + (baseline - vb) + v[i].height)
            (top + (baseline - lb)) to (top + (baseline - vb))
        }
        layout(rowMax, y) {
            for (i in l.indices) {
                l[i].place(0, tops[i].first)
                v[i].place(labelWidth + hGap, tops[i].second)
            }
        }
    } }
    Layout(
        content = {
            for (row in rows) {
                Text(row.label, style = meta, color = Palette.inkMid)
                Text(
                    row.value,
                    style = value,
                    maxLines = Int.MAX_VALUE,
                    color = Palette.ink,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}

// Lays the children out side by side when their intrinsic widths fit the row; otherwise
// stacks them at full width in a column, in `stacked` order when that is a permutation of
// the child indices.
@Composable
fun AnswerButtons(
    modifier: Modifier = Modifier,
    stacked: List<Int>? = null,
    content: @Composable () -> Unit,
) {
    val hGap = with(LocalDensity.current) { 12.dp.roundToPx() }
    val vGap = with(LocalDensity.current) { 8.dp.roundToPx() }
    // `stacked` is captured by the policy, so it has to be a key.
    val measurePolicy = remember(hGap, vGap, stacked) {
        MeasurePolicy { measurables, constraints ->
            val contentWidth = constraints.maxWidth
            // This early return keeps `maxOf` below from throwing on an empty list.
            if (measurables.isEmpty()) {
                return@MeasurePolicy layout(contentWidth, 0) {}
            }
            val maxima = measurables.map { it.maxIntrinsicWidth(Constraints.Infinity) }
            // Because the intrinsic widths fit, every width from the loop below is at least the
            // item's intrinsic width.
            if (maxima.sum() + hGap * (measurables.size - 1) <= contentWidth) {
                // Items wider than an even share keep their intrinsic width; the rest split
                // what is left, the last one taking the rounding remainder.
                val widths = IntArray(measurables.size)
                var free = contentWidth - hGap * (measurables.size - 1)
                val unfrozen = measurables.indices.toMutableList()
                while (unfrozen.isNotEmpty()) {
                    // Items wider than the even share of what is left keep their intrinsic width.
                    // The loop ends because each pass either freezes at least one item or breaks.
                    // For example, with 289 px free and maxima 150, 40, 30, the share is 96, so
                    // 150 is frozen. The other two then split the remaining 139 as 69 and 70.
                    val freeze = unfrozen.filter { maxima[it] > free / unfrozen.size }
                    if (freeze.isEmpty()) {
                        unfrozen.forEachIndexed { j, i ->
                            widths[i] = free / unfrozen.size +
                                if (j == unfrozen.lastIndex) free - unfrozen.size * (free / unfrozen.size) else 0
                        }
                        break
                    }
                    for (i in freeze) {
                        widths[i] = maxima[i]
                        free -= maxima[i]
                        unfrozen.remove(i)
                    }
                }
                val placeables = measurables.mapIndexed { i, m ->
                    m.measure(Constraints.fixedWidth(widths[i].coerceAtLeast(0)))
                }
                val rowHeight = placeables.maxOf { it.height }
                layout(contentWidth, rowHeight) {
                    var x = 0
                    for (p in placeables) {
                        p.place(x, (rowHeight - p.height) / 2)
                        x += p.width + hGap
                    }
                }
            } else {
                // Column fallback: every button takes the full width.
                val placeables = measurables.map {
                    it.measure(Constraints.fixedWidth(contentWidth))
                }
                val columnHeight = placeables.sumOf { it.height } + vGap * (placeables.size - 1)
                // If the given order is not a permutation of the indices, fall back to the
                // original order rather than drop a button.
                val order = stacked
                    ?.takeIf { it.sorted() == placeables.indices.toList() }
                    ?: placeables.indices.toList()
                layout(contentWidth, columnHeight) {
                    var y = 0
                    // Placement follows `order`, but measuring always uses child index order.
                    for (i in order) {
                        placeables[i].place(0, y)
                        y += placeables[i].height + vGap
                    }
                }
            }
        }
    }
    Layout(content, modifier.fillMaxWidth(), measurePolicy = measurePolicy)
}
