package glass.relay.bridge.conversation

import kotlin.math.sqrt

/**
 * How a [CardChart] puts its numbers on a unit canvas. A Bars chart spans its floor to
 * its ceiling; any other kind pads both ends by 8% of the range.
 */
class ChartPlot(val chart: CardChart) {

    data class Segment(
        val fromX: Double, val fromY: Double,
        val c1X: Double, val c1Y: Double,
        val c2X: Double, val c2Y: Double,
        val toX: Double, val toY: Double,
    )

    data class Bar(val left: Double, val right: Double, val foot: Double, val head: Double)

    val domain: Pair<Double, Double>
        get() {
            val low = chart.floor
            val high = chart.ceiling
            if (chart.kind == CardChart.Kind.Bars) {
                // When the ceiling is not above the floor, the span falls back to one unit upward
                // so y() never divides by zero.
                return if (high > low) low to high else low to (low + 1)
            }
            val pad = (high - low) * 0.08
            /**
             * With floor 10 and ceiling 60 the pad is 4, giving 6 to 64. When floor equals ceiling
             * the pad is 0, and maxOf keeps the span at least 1e-9 wide.
             */
            return (low - pad) to maxOf(high + pad, low + pad + 1e-9)
        }

    /** Where a value sits on the canvas axis, 0 at the floor, 1 at the ceiling. */
    fun y(value: Double): Double {
        val (low, high) = domain
        return (value - low) / (high - low)
    }

    /** The zero line's position, or null when the chart sets no positive zero. */
    val zeroY: Double?
        get() {
            // A zero at or below 0 also gives null. Otherwise the line sits where the value 0.0
            // falls, not at the zero setting itself.
            chart.zero?.takeIf { it > 0 } ?: return null
            return y(0.0)
        }

    /**
     * A lone point is centred. Otherwise points spread evenly, so 5 points land at 0, 0.25, 0.5,
     * 0.75 and 1.
     */
    fun x(i: Int): Double =
        if (chart.points.size <= 1) 0.5 else i.toDouble() / (chart.points.size - 1)

    /** Column [i]: centred on its slot, drawn from the zero line up to the value. */
    fun bar(i: Int): Bar {
        // The floor of 1 avoids dividing by zero for an empty chart. With 4 points the slot is
        // 0.25, and bar 1 is centred at 0.375, 0.0625 to each side, filling half its slot.
        val slot = 1.0 / chart.points.size.coerceAtLeast(1)
        val centre = (i + 0.5) * slot
        val value = chart.points.getOrNull(i)?.value ?: 0.0
        // Both ends are clamped so a zero or value outside the domain stops at the canvas edge.
        val zero = y(0.0).coerceIn(0.0, 1.0)
        val head = y(value).coerceIn(0.0, 1.0)
        val half = slot / 4
        return Bar(centre - half, centre + half, minOf(zero, head), maxOf(zero, head))
    }

    /**
     * The chart's curve as cubic segments. Fritsch-Carlson monotone cubics: the slopes
     * are clamped so a flat run stays flat and a steep step never overshoots the values
     * it passes through.
     */
    fun segments(): List<Segment> {
        val n = chart.points.size
        if (n < 2) return emptyList()
        val xs = (0 until n).map { x(it) }
        val ys = chart.points.map { y(it.value) }
        val secants = (0 until n - 1).map { i -> (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]) }
        val slopes = DoubleArray(n)
        slopes[0] = secants[0]
        slopes[n - 1] = secants[n - 2]
        for (i in 1 until n - 1) {
            // When the neighbouring secants differ in sign or one is flat, the point is a peak,
            // trough or plateau and gets a flat tangent.
            slopes[i] = if (secants[i - 1] * secants[i] <= 0) 0.0 else (secants[i - 1] + secants[i]) / 2
        }
        // Hold the slopes inside the radius that keeps the curve monotone between points.
        for (i in 0 until n - 1) {
            // A flat step forces both of its ends flat, even if the previous pass set them.
            if (secants[i] == 0.0) {
                slopes[i] = 0.0
                slopes[i + 1] = 0.0
                continue
            }
            val a = slopes[i] / secants[i]; val b = slopes[i + 1] / secants[i]
            val r = a * a + b * b
            // Scales (a, b) back onto the circle of radius 3. For a = b = 3, r is 18, t is about
            // 0.707, and both become about 2.12.
            if (r > 9) { val t = 3 / sqrt(r); slopes[i] = t * a * secants[i]; slopes[i + 1] = t * b * secants[i] }
        }
        return (0 until n - 1).map { i ->
            val rise = (xs[i + 1] - xs[i]) / 3
            Segment(
                xs[i], ys[i],
                xs[i] + rise, ys[i] + slopes[i] * (xs[i + 1] - xs[i]) / 3,
                xs[i + 1] - rise, ys[i + 1] - slopes[i + 1] * (xs[i + 1] - xs[i]) / 3,
                xs[i + 1], ys[i + 1],
            )
        }
    }

    companion object {
        /** The canvas height a [kind] chart asks for. */
        fun height(kind: CardChart.Kind): Int =
            if (kind == CardChart.Kind.Bars) 112 else 124
    }
}
