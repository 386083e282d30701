package glass.relay.bridge.conversation

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/** How a metric's value reads. */
data class ValueFormat(
    /** "number" · "currency" · "percent". */
    val style: String? = null,
    /** an ISO 4217 code, e.g. `"GBP"`. */
    val currency: String? = null,
    /** fraction digits. */
    val decimals: Int? = null,
    /** suffix for a `number`; ignored by currency and percent. */
    val unit: String? = null,
) {
    val isEmpty get() = style == null && currency == null && decimals == null && unit == null

    /** Puts [code] where the format left [CODE_MARK], spaced from an adjoining
     *   digit; with no mark, the code goes in front. */
    private fun placeCode(formatted: String, code: String): String {
        val at = formatted.indexOf(CODE_MARK)
        // Example: "1.50" with code XYZ gives "XYZ 1.50", joined by a no-break space.
        if (at < 0) return "$code\u00A0$formatted"
        val before = formatted.substring(0, at)
        val after = formatted.substring(at + 1)
        // Only a digit touching the mark gets a no-break space, so "-X1.50" becomes "-XYZ 1.50".
        val joinBefore = before.lastOrNull()?.isDigit() == true
        val joinAfter = after.firstOrNull()?.isDigit() == true
        return before + (if (joinBefore) "\u00A0" else "") + code +
                (if (joinAfter) "\u00A0" else "") + after
    }

    /** One value's read-out. */
    fun text(v: Double, locale: Locale = Locale.getDefault()): String {
        // Infinite and NaN values read as a dash instead of a number.
        if (!v.isFinite()) return "—"
        val maxDigits: Int
        val fmt = when (style) {
            "percent" -> {
                // Percent defaults to zero to one fraction digit, so 0.25 reads "25%" and 0.255
                // reads "25.5%".
                maxDigits = decimals ?: 1
                NumberFormat.getPercentInstance(locale).apply {
                    minimumFractionDigits = decimals ?: 0
                    maximumFractionDigits = maxDigits
                }
            }
            "currency" -> {
                // Currency.getInstance throws for a code it does not know; that case is treated
                // like no currency.
                val cur = currency?.let { runCatching { Currency.getInstance(it) }.getOrNull() }
                if (cur == null) {
                    maxDigits = decimals ?: 2
                    NumberFormat.getCurrencyInstance(locale).apply {
                        // With no known currency, mark the symbol's place so
                        // the raw code can be put there instead.
                        (this as? DecimalFormat)?.apply {
                            decimalFormatSymbols = decimalFormatSymbols.apply {
                                currencySymbol = CODE_MARK.toString()
                            }
                        }
                        minimumFractionDigits = decimals ?: 2
                        maximumFractionDigits = maxDigits
                        isGroupingUsed = true
                        // This returns from text directly, so the shared grouping, rounding and
                        // unit steps below never run for this branch.
                        return placeCode(
                            format(if (abs(v) < 10.0.pow(-maximumFractionDigits) * 0.5) 0.0 else v),
                            this@ValueFormat.currency ?: ""
                        )
                    }
                } else {
                    // Pseudo-currencies report -1 default fraction digits; two are used then.
                    maxDigits = decimals ?: (cur.defaultFractionDigits.let { if (it >= 0) it else 2 })
                    NumberFormat.getCurrencyInstance(locale).apply {
                        currency = cur
                        // Use the app's own symbol for this currency where it
                        // has one.
                        CardLive.moneySymbol(cur, locale)?.let { symbol ->
                            (this as? DecimalFormat)?.apply {
                                decimalFormatSymbols = decimalFormatSymbols.apply {
                                    currencySymbol = symbol
                                }
                            }
                        }
                        // Given decimals fixes both bounds; otherwise the currency's own digit
                        // count is shown in full, e.g. "£5.00".
                        minimumFractionDigits = decimals ?: maxDigits
                        maximumFractionDigits = maxDigits
                    }
                }
            }
            else -> {
                maxDigits = decimals ?: 2
                NumberFormat.getNumberInstance(locale).apply {
                    minimumFractionDigits = decimals ?: 0
                    maximumFractionDigits = maxDigits
                }
            }
        }
        fmt.isGroupingUsed = true
        // A value that would round to zero is shown as zero, so no negative
        // zero is read.
        val fp = fmt.maximumFractionDigits + if (style == "percent") 2 else 0
        val shown = fmt.format(if (abs(v) < 10.0.pow(-fp) * 0.5) 0.0 else v)
        val u = unit
        // Unit follows only a plain number, after a space, e.g. "12.5 kg".
        return if ((style == null || style == "number") && !u.isNullOrEmpty()) "$shown $u" else shown
    }

    /** Throws a [CardRefusal] for the first field under [p] that is not valid. */
    internal fun check(p: String) {
        val validStyle = style == null || style in CardLive.VALUE_FORMATS
        if (!validStyle) throw CardRefusal("$p.as", "`$p.as` is \"$style\"")
        if (style == "currency") {
            // Three uppercase ASCII letters pass here even if Currency does not know the code;
            // text then uses the raw code.
            val curOk = currency != null && currency.length == 3 && currency.all { it in 'A'..'Z' }
            if (!curOk) throw CardRefusal("$p.currency", "`$p.currency` is an ISO code")
        } else if (currency != null) throw CardRefusal("$p.currency", "`$p.currency` is for money")
        // A unit only labels a plain number.
        unit?.let {
            if (style != null && style != "number") throw CardRefusal("$p.unit", "`$p.unit` is for a plain number")
            Card.str(it, "$p.unit", 12, false, false)
        }
        decimals?.let {
            // Fraction digits are held to 0 through 6.
            if (it !in 0..6) throw CardRefusal("$p.decimals", "`$p.decimals` is $it")
        }
    }

    private companion object {
        /** A private-use character that marks where the currency code goes. */
        const val CODE_MARK = '\uE000'
    }
}
