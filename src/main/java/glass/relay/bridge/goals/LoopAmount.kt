package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import java.util.Locale
import org.json.JSONObject

/**
 * A number the worker sent for display, with the unit it means and a [label] saying what it counts.
 *
 * A figure is drawn only when there is a [value] and its label is known; otherwise [reason] carries
 * the worker's explanation when no value was given.
 */
data class LoopAmount(
    val value: Double?,
    val high: Double? = null,
    val unit: String? = null,
    val label: LoopNumberLabel? = null,
    val basis: String? = null,
    val source: String? = null,
) {
    /** Why a figure was left off, in the worker's words; null when there is a value. */
    val reason: String? get() = basis.takeIf { value == null }

    /** The formatted figure, or null when there is no value or its label is missing or unknown. */
    fun figure(locale: Locale = Locale.getDefault()): String? {
        // A missing value means no figure. A lone high is never drawn, because decode has already
        // moved it into value.
        val v = value ?: return null
        val l = label
        // This uses the same gates as drawnLabel, so the number and its label are shown together
        // or not at all.
        if (l == null || l == LoopNumberLabel.Unknown) return null
        return LoopFormat.quantity(v, high, unit, locale)
    }

    /**
     * The label if, and only if, the panel may print it next to the number.
     *
     * Both gates have to pass: there is a number, and the label is present and not unknown.
     */
    val drawnLabel: LoopNumberLabel?
        get() {
            // A label is never drawn without a number.
            value ?: return null
            val l = label ?: return null
            return if (l == LoopNumberLabel.Unknown) null else l
        }

    companion object {
        fun decode(o: JSONObject): LoopAmount {
            val low = o.loopDouble("value")
            val high = o.loopDouble("high")
            // Value falls back to high. For example, {"high": 8} decodes to value 8 and high null,
            // which draws a single figure, not a range.
            val v = low ?: high
            return LoopAmount(
                value = v,
                // A lone high with no low is not a range; render it like a value.
                high = if (low == null) null else high,
                unit = o.loopText("unit"),
                label = o.loopWordOf("label") { LoopNumberLabel.of(it) },
                basis = o.loopText("basis"),
                source = o.loopText("source"),
            )
        }

        internal fun read(o: JSONObject, key: String): LoopAmount? {
            val v = o.present(key) ?: return null
            // A key that is present but is not an object fails the read. It does not count as
            // absent.
            if (v !is JSONObject) throw Unreadable(key)
            return decode(v)
        }
    }
}
