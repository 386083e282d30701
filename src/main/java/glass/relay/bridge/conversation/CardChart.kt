package glass.relay.bridge.conversation

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.round

data class CardChart(
    val kind: Kind,
    val title: String?,
    val points: List<CardPoint>,
    val summary: String,
    val unit: String?,
    val highlight: Int?,
) {
    enum class Kind(val wire: String) {
        Line("line"),
        Bars("bars");

        companion object {
            fun wire(s: String) = values().firstOrNull { it.wire == s }
        }
    }

    /**
     * Without a highlight this is the last point, or −1 when there are no points.
     */
    val highlighted: Int get() = highlight ?: (points.size - 1)

    /** Bars include zero so they don't grow from whatever minimum; lines fit the range. */
    val floor: Double get() {
        val lo = points.minOfOrNull { it.value } ?: 0.0
        val hi = points.maxOfOrNull { it.value } ?: 0.0
        if (kind == Kind.Bars) return minOf(0.0, lo)
        // Anchor a relative series at zero unless it hugs its ceiling.
        if (lo >= 0 && hi > 0 && lo / hi < 0.5) return 0.0
        return lo
    }

    val ceiling: Double get() {
        val hi = points.maxOfOrNull { it.value } ?: 0.0
        return if (kind == Kind.Bars) maxOf(0.0, hi) else hi
    }

    /** Height fraction of point i within the plot area. */
    fun height(i: Int): Double {
        val span = ceiling - floor
        if (i !in points.indices) return 0.0
        // With no span, bars fill fully unless every value is zero, and lines sit at mid-height.
        if (span <= 0) return if (kind == Kind.Bars) { if (ceiling == 0.0) 0.0 else 1.0 } else 0.5
        return (points[i].value - floor) / span
    }

    /** Whether a line series spans both negative and positive values. */
    val crossesZero: Boolean get() = kind == Kind.Line && floor < 0 && ceiling > 0

    /**
     * Fraction of the plot height where zero falls, e.g. floor −5 and ceiling 15 give 0.25.
     */
    val zero: Double? get() = if (crossesZero) (0 - floor) / (ceiling - floor) else null

    /**
     * The right label is null unless there are at least two points.
     */
    val edgeLabels: Pair<String, String?> get() =
        points.firstOrNull()?.label.orEmpty() to points.takeIf { it.size > 1 }?.last()?.label

    /** Value grouped, with 0-2 decimals and the unit attached. */
    fun formatted(v: Double, locale: Locale = Locale.getDefault()): String {
        // Every value uses one decimal count, taken from the points rather than from v.
        val decimals = points.maxOfOrNull { decimals(it.value) } ?: 0
        val f = NumberFormat.getNumberInstance(locale).apply {
            isGroupingUsed = true
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
        }
        val n = f.format(v)
        val u = unit
        if (u.isNullOrEmpty()) return n
        return when {
            // A negative amount puts the sign before the symbol: −3 with "$" gives "−$3".
            u in CURRENCY_SYMBOLS -> if (v < 0) "−" + u + n.replace("-", "").replace("−", "") else u + n
            u == "%" -> "$n %"
            else -> "$n $u"
        }
    }

    /** Spoken form: the summary plus the highlighted point. */
    val spoken: String get() {
        val p = points.getOrNull(highlighted) ?: return summary
        return "$summary ${p.label}: ${formatted(p.value)}."
    }

    companion object {
        // Units written before the number; everything else trails it.
        internal val CURRENCY_SYMBOLS = setOf(
            "$", "€", "£", "¥", "₹", "₩", "₽", "¢", "CA$", "US$", "A$",
        )

        internal fun decimals(v: Double): Int {
            // Fewest decimals (0 to 2) that keep the value, e.g. 2.5 gives 1; anything finer is
            // capped at 2.
            for (d in 0..2) if (abs(v * 10.0.pow(d) - round(v * 10.0.pow(d))) < 1e-9) return d
            return 2
        }
    }
}
