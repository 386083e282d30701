package glass.relay.bridge.goals

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/**
 * Turns a value and its unit, or a plain date, into the short, locale-aware string the UI
 * shows.
 */
object LoopFormat {

    /** The em dash used when there is nothing to show. */
    const val DASH: String = "\u2014"

    /**
     * Render one quantity. [unit] names what the numbers measure and may be null or blank;
     * a non-null [high] makes the value a range.
     *
     * Minute and hour units are tried first, then an ISO 4217 currency code, then a leading
     * "%", and anything else is shown as a plain number followed by the unit.
     */
    fun quantity(
        value: Double,
        high: Double?,
        unit: String?,
        locale: Locale,
    ): String {
        val u = unit.orEmpty()
        timeUnit(u)?.let { (perUnitMinutes, label) ->
            val minutes = time(value * perUnitMinutes, high?.times(perUnitMinutes))
            // A fractional count that is not whole minutes, such as 2.5 with "min", gives null
            // here and falls through to the plain form "2.5 min". 1.5 with "h" is 90 whole minutes
            // and reads "1 h 30".
            if (minutes != null) return if (label.isEmpty()) minutes else "$minutes $label"
        }
        // The currency comes from the unit's ISO 4217 code, not from the locale.
        moneyUnit(u)?.let { (symbols, label) ->
            val amount = money(value, symbols, locale) +
                (high?.let { "–" + money(it, symbols, locale) } ?: "")
            return if (label.isEmpty()) amount else "$amount $label"
        }
        if (u.startsWith("%")) {
            // Only the high end carries the percent sign, so 10 and 20 give "10–20%" in English.
            val present = if (high != null) "${number(value, locale)}–${percent(high, locale)}"
            else percent(value, locale)
            val label = u.drop(1).trim()
            return if (label.isEmpty()) present else "$present $label"
        }
        val plain = number(value, locale).let { n -> high?.let { n + "–" + number(it, locale) } ?: n }
        return if (u.isEmpty()) plain else "$plain $u"
    }

    /**
     * The amount as a multiplier, like "3×" or "2–4×". Null unless the amount has a value and
     * a known label.
     */
    fun idiotIndex(amount: LoopAmount?, locale: Locale): String? {
        amount ?: return null
        val mid = amount.value ?: return null
        if (amount.label == null || amount.label == LoopNumberLabel.Unknown) return null
        val number = number(mid, locale)
        val formatted = amount.high?.let { number + "–" + number(it, locale) } ?: number
        return formatted + "×"
    }

    /**
     * One headline line for a review, built from its value and its target, or from whichever
     * of the two can be shown.
     *
     * [labelWord] supplies the word for a label; [of] joins two parts into one phrase.
     */
    fun headline(
        headline: LoopReview.Headline?,
        locale: Locale,
        labelWord: (LoopNumberLabel) -> String,
        of: (String, String) -> String,
    ): String {
        if (headline == null) return DASH
        // An unread value is hidden, so the line shows a dash against the target.
        val drawn = if (headline.unread) null else drawable(headline.value, locale)
        val watched = drawable(headline.target, locale)
        return when {
            // When both parts share a label, the label word is written once, after the joined
            // phrase.
            drawn != null && watched != null && drawn.second == watched.second ->
                of(drawn.first, watched.first) + " · " + labelWord(drawn.second)
            drawn != null && watched != null ->
                of(
                    drawn.first + " · " + labelWord(drawn.second),
                    watched.first + " · " + labelWord(watched.second),
                )
            drawn == null && watched != null ->
                of(DASH, watched.first + " · " + labelWord(watched.second))
            drawn != null ->
                drawn.first + " · " + labelWord(drawn.second)
            else -> DASH
        }
    }

    /**
     * A part is drawable only with both a figure and a label; either missing gives null.
     */
    private fun drawable(amount: LoopAmount?, locale: Locale): Pair<String, LoopNumberLabel>? {
        val figure = amount?.figure(locale) ?: return null
        val label = amount.label ?: return null
        return figure to label
    }

    /**
     * An ISO date as a month and day — "Jun 17" / "17 juin". Null or blank input gives null;
     * a string that is not an ISO date is returned trimmed but otherwise untouched.
     */
    fun day(text: String?, locale: Locale = Locale.getDefault()): String? {
        val raw = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val date = LoopDate.parse(raw) ?: return raw
        return monthDay(date, locale)
    }

    /**
     * A date range in compact form: "Jun 17 – 24" within one month, "17–24 juin" in French,
     * "Jun 3 – Jul 4" across months. If either end is not an ISO date, only [from] is shown.
     */
    fun interval(from: String, to: String, locale: Locale = Locale.getDefault()): String? {
        // If either end fails to parse, only [from] goes through day(), which gives null when it
        // is blank.
        val a = LoopDate.parse(from) ?: return day(from, locale)
        val b = LoopDate.parse(to) ?: return day(from, locale)
        if (a == b) return monthDay(a, locale)
        val french = locale.language == "fr"
        val month = DateTimeFormatter.ofPattern("MMM", locale)
        // The same month in different years needs the full form on both sides.
        if (a.month == b.month && a.year == b.year) {
            return if (french) "${a.dayOfMonth}–${b.dayOfMonth} ${month.format(a)}"
            else "${month.format(a)} ${a.dayOfMonth} – ${b.dayOfMonth}"
        }
        return "${monthDay(a, locale)} – ${monthDay(b, locale)}"
    }

    private fun monthDay(d: LocalDate, locale: Locale): String {
        val french = locale.language == "fr"
        val pattern = if (french) "d MMM" else "MMM d"
        return DateTimeFormatter.ofPattern(pattern, locale).format(d)
    }

    /** 29.4 → "29.4"; 30.0 → "30". */
    fun number(value: Double, locale: Locale): String {
        val fmt = NumberFormat.getNumberInstance(locale)
        fmt.minimumFractionDigits = 0
        // Values round to two places, so 29.456 gives "29.46". The zero minimum drops ".0".
        fmt.maximumFractionDigits = 2
        return fmt.format(value)
    }

    private fun percent(value: Double, locale: Locale): String {
        val fmt = NumberFormat.getPercentInstance(locale)
        fmt.minimumFractionDigits = 0
        fmt.maximumFractionDigits = 2
        // The percent format multiplies by 100; the value is already a percentage.
        return fmt.format(value / 100.0)
    }

    fun money(value: Double, currency: String, locale: Locale): String {
        // A value within half a cent of a whole number shows no decimals: 12.004 gives "$12", and
        // 12.5 gives "$12.50".
        val frac = abs(value - round(value)) < 0.005
        val fmt = NumberFormat.getCurrencyInstance(locale)
        // This cannot fail for codes from moneyUnit, which keeps only available currencies.
        fmt.currency = Currency.getInstance(currency)
        fmt.minimumFractionDigits = if (frac) 0 else 2
        fmt.maximumFractionDigits = if (frac) 0 else 2
        return fmt.format(value)
    }

    /**
     * A minute or hour unit as minutes per unit, plus whatever follows the unit word.
     * Null for any other unit.
     */
    private fun timeUnit(unit: String): Pair<Double, String>? {
        // The limit of 2 keeps multi-word labels together: "h per week" gives head "h" and label
        // "per week".
        val parts = unit.trim().split(Regex("\\s+"), limit = 2)
        val head = parts.first().lowercase().ifEmpty { return null }
        val label = parts.getOrElse(1) { "" }.trim()
        return when (head) {
            "min", "mins", "minute", "minutes" -> 1.0 to label
            "h", "hr", "hrs", "hour", "hours" -> 60.0 to label
            else -> null
        }
    }

    /** A known ISO 4217 code as the unit's first word, plus the rest of the unit. */
    private fun moneyUnit(unit: String): Pair<String, String>? {
        val parts = unit.trim().split(Regex("\\s+"), limit = 2)
        val code = parts.firstOrNull() ?: return null
        // Only upper-case codes count, so "usd" is shown as a plain number followed by "usd".
        if (!code.matches(Regex("[A-Z]{3}"))) return null
        if (Currency.getAvailableCurrencies().none { it.currencyCode == code }) return null
        return code to parts.getOrElse(1) { "" }.trim()
    }

    /** A non-negative value within 0.01 of a whole number, as that number; null otherwise. */
    private fun wholeTime(d: Double): Int? {
        val rounded = round(d)
        // A negative value gives null here, so a negative duration falls through to the plain
        // number form.
        return if (abs(d - rounded) < 0.01 && rounded >= 0.0) rounded.toInt() else null
    }

    private fun time(low: Double, high: Double?): String? {
        val a = wholeTime(low) ?: return null
        if (high == null) return duration(a)
        val b = wholeTime(high) ?: return null
        // Both ends under an hour read as minutes, both whole hours as hours.
        if (a < 60 && b < 60) return "$a–$b min"
        if (a % 60 == 0 && b % 60 == 0) return "${a / 60}–${b / 60} h"
        return duration(a) + "–" + duration(b)
    }

    /** 25 → "25 min", 60 → "1 h", 63 → "1 h 03". */
    fun duration(minutes: Int): String {
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "$m min"
            m == 0 -> "$h h"
            else -> "$h h ${m.toString().padStart(2, '0')}"
        }
    }
}
