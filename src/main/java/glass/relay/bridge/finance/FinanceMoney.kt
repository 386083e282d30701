package glass.relay.bridge.finance

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

/**
 * Money formatting, locale-aware via the platform [java.text.NumberFormat] and
 * [java.util.Currency]. A 3-letter uppercase code is formatted as a currency;
 * any other code yields a plain number.
 *
 * Amounts are rounded to whole cents and shown with two fraction digits.
 * Negative figures use the typographic minus (U+2212).
 */
internal object FinanceMoney {
    /** U+2212, the typographic minus (not ASCII 0x2D). */
    const val MINUS: String = "−"

    /** Cents from an amount. */
    fun cents(value: Double): Long = Math.round(value * 100)

    /** True for a 3-letter all-uppercase code. */
    fun isCode(s: String): Boolean =
        s.length == 3 && s.all { it in 'A'..'Z' }

    /** Absolute value of [value] formatted for [currency] in [locale]. */
    fun magnitude(value: Double, currency: String, locale: Locale = Locale.getDefault()): String {
        // Rounded to cents before the sign is dropped, so -12.344 gives -1234 cents and shows as
        // 12.34.
        val mag = abs(cents(value)) / 100.0
        if (!isCode(currency)) {
            val nf = NumberFormat.getNumberInstance(locale)
            // Both limits are fixed at two, so 5 shows as 5.00.
            nf.minimumFractionDigits = 2; nf.maximumFractionDigits = 2
            return nf.format(mag)
        }
        val nf = NumberFormat.getCurrencyInstance(locale)
        try {
            // isCode checks only the shape, so a well-formed code the platform does not know
            // throws here.
            nf.currency = Currency.getInstance(currency)
        } catch (e: IllegalArgumentException) {
            // Unknown ISO code: plain number followed by the code itself.
            val plain = NumberFormat.getNumberInstance(locale)
            plain.minimumFractionDigits = 2; plain.maximumFractionDigits = 2
            return plain.format(mag) + " " + currency
        }
        return nf.format(mag)
    }

    /** Compact amount: typographic minus for a negative figure, a bare magnitude otherwise. Null or non-finite → em-dash. */
    fun amount(value: Double?, currency: String, locale: Locale = Locale.getDefault()): String {
        if (value == null || !value.isFinite()) return "—"
        val mag = magnitude(value, currency, locale)
        // The sign comes from the rounded cents, so -0.004 rounds to zero and shows no minus.
        return if (cents(value) < 0) "$MINUS $mag" else mag
    }

    /** Spoken amount: magnitude plus a direction word. Null or non-finite → "Not known". */
    fun spoken(value: Double?, currency: String, locale: Locale = Locale.getDefault()): String {
        // Only French gets its own words; every other language falls back to English.
        val fr = locale.language == "fr"
        if (value == null || !value.isFinite()) return if (fr) "Inconnu" else "Not known"
        val mag = magnitude(value, currency, locale)
        val c = cents(value)
        return when {
            c > 0 -> if (fr) "$mag en entrée" else "$mag in"
            c < 0 -> if (fr) "$mag en sortie" else "$mag out"
            else -> mag
        }
    }

    /** Signed amount: typographic minus for a negative figure, an explicit plus for a positive one, a bare magnitude for zero. Null or non-finite → em-dash. */
    fun signed(value: Double?, currency: String, locale: Locale = Locale.getDefault()): String {
        if (value == null || !value.isFinite()) return "—"
        val mag = magnitude(value, currency, locale)
        val c = cents(value)
        return when {
            // Both signs are followed by a space before the magnitude.
            c > 0 -> "+ $mag"
            c < 0 -> "$MINUS $mag"
            else -> mag
        }
    }
}
