package glass.relay.bridge.conversation

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** One input of a tool — a control with its start value, bounds, options and format. */
data class ToolInput(
    val id: String,
    val label: String,
    val type: String,
    val rawValue: Any?,
    val min: Double?,
    val max: Double?,
    val step: Double?,
    val options: List<PickOption>,
    val format: ValueFormat,
) {
    /** What the control is; null for a type it does not know. */
    val kind: Kind? get() = Kind.wire(type)

    /** Where the control starts; a toggle is 1 or 0. null carries nothing. */
    val startValue: Double get() = when (val v = rawValue) {
        is Boolean -> if (v) 1.0 else 0.0
        is Number -> v.toDouble()
        else -> 0.0
    }

    /** How far one slider increment goes. */
    val sliderStep: Double get() {
        // A zero or negative step counts as no step.
        step?.takeIf { it > 0 }?.let { return it }
        // a slider with no step moves in 100 jumps across its span
        val lo = min ?: return 1.0
        val hi = max ?: return 1.0
        // A span of 0…50 gives a step of 0.5.
        return (hi - lo) / 100
    }

    /** [value] held to the allowed increments, inside [min]…[max]; a value that is not finite gives [startValue]. */
    fun snapped(value: Double): Double {
        if (!value.isFinite()) return startValue
        var next = value
        val lo = min
        val hi = max
        if (lo != null && (kind == Kind.Slider || kind == Kind.Stepper)) {
            val so = if (kind == Kind.Stepper) step ?: 1.0 else sliderStep
            // Steps are counted from min, not from zero: with min 1, step 2 and value 4, (4 - 1) /
            // 2 = 1.5 rounds to 2, giving 5.
            if (so > 0) next = lo + CardExpr.roundHalfAway((next - lo) / so) * so
        }
        // Clamping comes after snapping because a span that is not a whole number of steps can
        // snap past max. With 0…10 and step 3, 11 snaps to 12 and is held at 10.
        if (lo != null && lo > next) next = lo
        if (hi != null && hi < next) next = hi
        // Rounding to ten decimal places strips float noise left by the step arithmetic, so 0.1 +
        // 0.2 comes back as 0.3 rather than 0.30000000000000004.
        return CardExpr.roundHalfAway(next * 1e10) / 1e10
    }

    /** Move one [step] each way, held to the allowed increments. */
    fun stepped(v: Double, direction: Int): Double = snapped(v + direction * (step ?: 1.0))

    /** True while a tap still has somewhere to go. */
    fun canStep(v: Double, direction: Int): Boolean =
        if (direction > 0) v < (max ?: Double.POSITIVE_INFINITY)
        else v > (min ?: Double.NEGATIVE_INFINITY)

    /** What the control shows to the right of its label. */
    fun display(v: Double, locale: Locale = Locale.getDefault()): String =
        when (kind) {
            // An option matches only on an exact value, and an unmatched value falls back to the
            // formatted number.
            Kind.Pick ->
                options.firstOrNull { it.value == v }?.label ?: format.text(v, locale)
            Kind.Toggle -> ""
            else -> format.text(v, locale)
        }

    /** [v] typed into a field, in the bare numbers [parse] reads. */
    fun fieldText(v: Double, locale: Locale = Locale.getDefault()): String {
        // A percent is held as a fraction, so 0.25 is typed as 25. Parsing divides by 100 again.
        val shown = if (format.style == "percent") v * 100 else v
        val numbers = NumberFormat.getNumberInstance(locale).apply {
            isGroupingUsed = false
            minimumFractionDigits = 0
            maximumFractionDigits = 6
        }
        // A whole currency amount shows no decimals. Any other amount shows all minor digits, so
        // 2.5 in USD becomes 2.50.
        if (format.style == "currency" && shown != CardExpr.roundHalfAway(shown)) {
            val code = format.currency
            val money = code?.let { runCatching { Currency.getInstance(it) }.getOrNull() }
            // Some currencies report -1 fraction digits, so those fall through to 2.
            numbers.minimumFractionDigits = format.decimals ?: money?.defaultFractionDigits?.takeIf { it >= 0 } ?: 2
        }
        // This equality also holds for -0.0, which keeps a bare "-0" out of the field.
        return numbers.format(if (shown == 0.0) 0.0 else shown)
    }

    /** What was typed into a field, read for whatever [locale] writes; null when it is not a number. */
    fun parse(typed: String, locale: Locale = Locale.getDefault()): Double? {
        val trimmed = typed.trim()
        if (trimmed.isEmpty()) return null
        val raw = CardLive.readNumber(trimmed, locale)?.takeIf { it.isFinite() } ?: return null
        val inMath = if (format.style == "percent") raw / 100 else raw
        return snapped(inMath)
    }

    /** The mark beside the field; null prints no mark. */
    fun fieldSuffix(locale: Locale = Locale.getDefault()): String? = when {
        format.style == "percent" -> "%"
        format.style == "currency" -> format.currency?.let { code ->
            runCatching {
                val cur = Currency.getInstance(code)
                // A code that Currency rejects is shown as the code itself.
                CardLive.moneySymbol(cur, locale) ?: cur.getSymbol(locale)
            }.getOrNull() ?: code
        }
        else -> format.unit
    }

    /** @throws CardRefusal */
    @Throws(CardRefusal::class)
    internal fun check(p: String) {
        when (kind) {
            Kind.Pick, Kind.Toggle -> {
                if (min != null || max != null || step != null) {
                    throw CardRefusal(p, "a ${type} has no `min`, `max` or `step`")
                }
                if (!format.isEmpty) throw CardRefusal("$p.as", "a $type is drawn by its own words")
            }
            else -> Unit
        }
        if (kind == Kind.Toggle) {
            if (options.isNotEmpty()) throw CardRefusal("$p.options", "a toggle has no `options`")
            if (rawValue != null && rawValue !is Boolean) {
                throw CardRefusal("$p.value", "`$p.value` is true or false")
            }
            // A toggle returns here and never reaches the format or bounds checks below.
            return
        }
        if (kind == Kind.Pick) {
            if (options.size !in 2..5) {
                throw CardRefusal("$p.options", "`$p.options` has ${options.size}")
            }
            val seen = mutableListOf<Double>()
            options.forEachIndexed { index, option ->
                val where = "$p.options[$index]"
                Card.str(option.label, "$where.label", 40, optional = false, paragraph = false)
                if (!option.value.isFinite()) throw CardRefusal("$where.value", "`$where.value` is not a number")
                if (seen.any { it == option.value }) {
                    throw CardRefusal("$where.value", "two options of `$p` stand for ${option.value}")
                }
                seen.add(option.value)
            }
            val start = (rawValue as? Number)?.toDouble()
            // A pick must start on one of its own option values.
            if (start == null || !seen.any { it == start }) {
                throw CardRefusal("$p.value", "`$p.value` is the value of the option it starts on")
            }
            return
        }
        // An unknown type reaches this point and is checked like a plain number.
        if (options.isNotEmpty()) throw CardRefusal("$p.options", "only a pick has `options`")
        format.check(p)
        val start = (rawValue as? Number)?.toDouble()
            ?: throw CardRefusal("$p.value", "`$p.value` is required")
        if (!start.isFinite()) throw CardRefusal("$p.value", "`$p.value` is not a number")
        val slider = kind == Kind.Slider || kind == Kind.Stepper
        if (slider && (min == null || max == null)) {
            throw CardRefusal("$p.min", "a $type needs `min` and `max`")
        }
        if (kind == Kind.Number && step != null) throw CardRefusal("$p.step", "a number has no `step`")
        val lo = min
        val hi = max
        if (lo != null && hi != null && lo >= hi) throw CardRefusal("$p.max", "`$p.max` is not over `min`")
        if (lo != null && start < lo) throw CardRefusal("$p.value", "`$p.value` is under its `min`")
        if (hi != null && start > hi) throw CardRefusal("$p.value", "`$p.value` is over its `max`")
        step?.let { s ->
            if (s <= 0 || (slider && s > (hi ?: 0.0) - (lo ?: 0.0))) {
                throw CardRefusal("$p.step", "`$p.step` is $s")
            }
        }
    }

    /** What a [type] is; unknown ids map to null. */
    enum class Kind(val wire: String) {
        Slider("slider"), Stepper("stepper"), Number("number"), Toggle("toggle"), Pick("pick");

        companion object {
            fun wire(s: String): Kind? = entries.firstOrNull { it.wire == s }
        }
    }
}
