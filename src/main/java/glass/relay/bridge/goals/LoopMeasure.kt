/*
 * Decodes a named measure from JSON into a number range, yes/no or words value, then renders it
 * for display. Value text appears only when a known label is shown; otherwise the basis is offered
 * as the reason instead.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import java.util.Locale
import org.json.JSONObject

data class LoopMeasure(
    val name: String,
    val value: Value?,
    val unit: String?,
    val label: LoopNumberLabel?,
    val basis: String?,
) {
    sealed class Value {
        data class Number(val value: Double, val high: Double?) : Value()
        data class Yes(val yes: Boolean) : Value()
        data class Words(val words: String) : Value()
    }

    fun valueText(yes: String, no: String, locale: Locale = Locale.getDefault()): String? {
        // With no shown label there is no value text, even when a value exists.
        shownLabel ?: return null
        return when (val v = value) {
            is Value.Number -> LoopFormat.quantity(v.value, v.high, unit, locale)
            is Value.Yes -> (if (v.yes) yes else no).let { text ->
                if (unit != null) "$text $unit" else text
            }
            is Value.Words -> if (unit != null) "${v.words} $unit" else v.words
            null -> null
        }
    }

    val shownLabel: LoopNumberLabel?
        get() = when {
            value == null -> null
            // Unknown counts as an absent label, so reason then falls back to basis.
            label == null || label == LoopNumberLabel.Unknown -> null
            else -> label
        }

    val reason: String?
        get() = if (shownLabel == null) basis else null

    // snake_case names are shown as spaced words; the first letter is capitalised
    val title: String
        get() {
            // Only all-lowercase snake_case is split, e.g. "heart_rate_2" becomes "heart rate 2"
            // and then "Heart rate 2"; "Heart_Rate" stays as it is.
            val trimmed = if (
                name.contains('_') && name.all { it.isLowerCase() || it.isDigit() || it == '_' }
            ) {
                name.split('_').joinToString(" ")
            } else name
            if (trimmed.isEmpty() || !trimmed[0].isLowerCase()) return trimmed
            return trimmed[0].uppercaseChar() + trimmed.drop(1)
        }

    companion object {
        @Throws(Unreadable::class)
        fun decode(o: JSONObject): LoopMeasure {
            val name = o.loopText("name") ?: throw Unreadable("name")
            val value: Value? = when (val raw = o.present("value")) {
                null -> null
                is Boolean -> Value.Yes(raw)
                is Number -> {
                    // A present high that is not a number makes the whole measure unreadable
                    // rather than dropping the range.
                    val high = o.present("high")
                        ?.let { it as? Number ?: throw Unreadable("high") }?.toDouble()
                    Value.Number(raw.toDouble(), high)
                }
                is String -> raw.trim().takeIf { it.isNotEmpty() }?.let(Value::Words)
                else -> throw Unreadable("value")
            }
            return LoopMeasure(
                name,
                value,
                o.loopText("unit"),
                o.loopWordOf("label", LoopNumberLabel.Companion::of),
                o.loopText("basis"),
            )
        }
    }
}
