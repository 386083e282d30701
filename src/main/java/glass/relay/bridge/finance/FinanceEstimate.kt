package glass.relay.bridge.finance

import java.util.Locale

/**
 * A number the bridge derived rather than received. Said with the mark, never as fact.
 */
object FinanceEstimate {
    /**
     * Every estimate is written as the mark, a space, then the formatted value. A missing or
     * non-finite value shows a plain dash with no mark, since there is nothing to estimate.
     */
    const val MARK = "≈"

    /** A money amount that was derived rather than reported. */
    fun amount(value: Double?, currency: String, locale: Locale = Locale.getDefault()): String =
        if (value != null && value.isFinite()) "$MARK ${FinanceMoney.amount(value, currency, locale)}"
        else "—"

    /** The magnitude of an estimated gain or loss. */
    fun magnitude(value: Double?, currency: String, locale: Locale = Locale.getDefault()): String =
        if (value != null && value.isFinite()) "$MARK ${FinanceMoney.magnitude(value, currency, locale)}"
        else "—"

    /** A percentage that was derived rather than reported — a fraction, as the wire carries it. */
    fun percent(fraction: Double?, locale: Locale = Locale.getDefault()): String =
        if (fraction != null && fraction.isFinite()) "$MARK ${FinancePercent.text(fraction, locale)}"
        else "—"
}
