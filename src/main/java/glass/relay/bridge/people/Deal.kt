package glass.relay.bridge.people

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Currency
import java.util.Locale

import org.json.JSONObject

/**
 * The person's deal, held in integer minor units so coins never round through
 * a float. The major amount is `minor / 10^digits(currency)`.
 */
data class Deal(val minor: Long, val currency: String) {

    /** The deal as a JSON object of its minor amount and currency. */
    val payload: JSONObject get() = JSONObject().put("minor", minor).put("currency", currency)

    /**
     * The deal said in full, locale-correct: place, grouping, decimal and the
     * cents — "$3,000.00", "3 000,00 $".
     */
    fun spelled(locale: Locale = Locale.getDefault()): String = spell(minor, currency, locale)

    companion object {
        fun decode(v: Any?): Deal {
            val o = PeopleJson.obj(v)
            val minor = o.opt("minor") as? Number ?: throw Unreadable()
            return Deal(minor.toLong(), PeopleJson.strOr(o, "currency").uppercase(Locale.ROOT))
        }

        /** ISO 4217 — three letters, and the platform knows a currency by it. */
        fun isCode(code: String): Boolean {
            if (code.length != 3 || !code.all { it in 'A'..'Z' }) return false
            return try {
                Currency.getInstance(code)
                true
            } catch (e: Exception) {
                false
            }
        }

        /** The code's cents digits; two when the code is no currency at all. */
        fun minorDigits(currency: String): Int =
            try {
                // A currency with no minor unit reports -1, which is treated as zero.
                Currency.getInstance(currency.uppercase(Locale.ROOT)).defaultFractionDigits.coerceAtLeast(0)
            } catch (e: Exception) {
                2
            }

        /**
         * The currency printed as its own mark. A platform symbol with no
         * letters that contains "$" is ambiguous between CA$, US$ and A$, so
         * it is replaced by the code's first two letters and "$". An unknown
         * code stands in for its own mark.
         */
        fun symbol(currency: String, locale: Locale = Locale.getDefault()): String {
            val code = currency.uppercase(Locale.ROOT)
            val s = try {
                Currency.getInstance(code).getSymbol(locale)
            } catch (e: Exception) {
                code
            }
            if (s.any { it.isLetter() }) return s
            return if ("$" in s) code.take(2) + "$" else s
        }

        fun spell(minor: Long, currency: String, locale: Locale): String {
            val digits = minorDigits(currency)
            val major = BigDecimal.valueOf(minor).abs().movePointLeft(digits)
            // The formatter only sees the absolute amount, so a negative deal always starts with
            // the minus and a space.
            val sign = if (minor < 0) "\u2212 " else ""   // a real minus, then a space
            val code = currency.uppercase(Locale.ROOT)
            if (!isCode(code)) {
                // A deal with no real currency: the amount, grouped and
                // pointed correctly, the unknown code after it.
                return sign + NumberFormat.getNumberInstance(locale).apply {
                    minimumFractionDigits = digits; maximumFractionDigits = digits
                }.format(major) + " $currency"
            }
            return sign + (NumberFormat.getCurrencyInstance(locale) as DecimalFormat).apply {
                // The currency is set before the symbol because setting it replaces the symbol
                // held in the format's symbols.
                this.currency = Currency.getInstance(code)
                // The symbols getter returns a copy, so the edited copy is assigned back. CAD
                // shown as "$" becomes "CA$".
                decimalFormatSymbols = decimalFormatSymbols.apply { currencySymbol = symbol(currency, locale) }
                minimumFractionDigits = digits; maximumFractionDigits = digits
            }.format(major)
        }

        /**
         * The amount a human keyed, read with the locale's number format
         * (spaces ignored) and rounded half-up to whole minor units.
         * null: empty, not wholly a number, or too large.
         */
        fun minor(typed: String, currency: String, locale: Locale = Locale.getDefault()): Long? {
            // No-break and narrow no-break spaces, which some locales group with, are dropped too,
            // so "3 000" reads as 3000.
            val s = typed.trim().filterNot { it.isWhitespace() || it == '\u202F' || it == '\u00A0' }
            if (s.isEmpty()) return null
            val parsed = (NumberFormat.getNumberInstance(locale) as DecimalFormat)
                .apply { isParseBigDecimal = true }
            val pos = ParsePosition(0)
            val number = parsed.parse(s, pos) as? BigDecimal ?: return null
            // Parsing stops at the first character it can't read, so "12x" would give 12; anything
            // left over rejects the input.
            if (pos.index != s.length) return null
            // Rounds half-up at the currency's digits: "12.345" USD gives 1234.5, then 1235.
            val scaled = number.movePointRight(minorDigits(currency)).setScale(0, RoundingMode.HALF_UP)
            // 9e15 is below 2^53, so every accepted amount is exact as a double and well inside
            // Long.
            if (scaled.abs() >= BigDecimal("9e15")) return null
            return scaled.toLong()
        }

        /**
         * The currencies offered for keying the deal: the caller's currency to
         * begin, the saved one next, then the common currencies CAD first —
         * deduplicated, unknown codes never offered.
         */
        fun menu(default: String, current: String? = null): List<String> {
            val out = mutableListOf<String>()
            // A null current becomes empty and fails isCode. menu("usd", "CAD") gives USD, CAD,
            // EUR, GBP.
            for (code in listOf(default, current.orEmpty()) + listOf("CAD", "USD", "EUR", "GBP")) {
                val c = code.uppercase(Locale.ROOT)
                if (isCode(c) && c !in out) out.add(c)
            }
            return out
        }
    }
}
