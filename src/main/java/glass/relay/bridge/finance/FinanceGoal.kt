package glass.relay.bridge.finance

import java.util.Locale
import kotlin.math.min

/** One savings goal. */
data class FinanceGoal(
    val id: String,
    val name: String,
    /** Target amount in the goal's own [currency]. */
    val target: Double? = null,
    val saved: Double? = null,
    /** Upper-cased currency code, empty when absent. */
    val currency: String = "",
    /** First ten characters of the due date (`YYYY-MM-DD`), or null when dateless. */
    val due: String? = null,
    /** Server already classified the goal reached; trust it over local arithmetic. */
    val reachedFlag: Boolean? = null,
    /** Reported progress share; preferred over saved/target when present. */
    val boxProgress: Double? = null
) {
    /** Reached, preferring the server's own classification over local arithmetic. */
    val isReached: Boolean
        get() = reachedFlag
            ?: (target != null && saved != null && FinanceMoney.cents(target) > 0 &&
                FinanceMoney.cents(saved) >= FinanceMoney.cents(target))

    /** Share of progress capped at 1, null when no usable target is present. */
    val progress: Double?
        get() {
            // A reported share takes precedence over saved/target and is only capped at 1 here,
            // not clamped below.
            boxProgress?.let { return min(it, 1.0) }
            // A target of zero cents or less yields null rather than being used as a divisor.
            val target = target?.takeIf { FinanceMoney.cents(it) > 0 } ?: return null
            // Missing saved counts as 0; saved 150 against target 100 gives 1.0, and a negative
            // saved gives 0.0.
            return ((saved ?: 0.0) / target).coerceIn(0.0, 1.0)
        }

    /** Saved amount in this goal's own currency, em-dash when absent or malformed. */
    fun savedText(locale: Locale = Locale.getDefault()): String =
        saved?.let { FinanceMoney.magnitude(it, currency, locale) } ?: "—"

    /** Target amount in this goal's own currency, em-dash when absent or malformed. */
    fun targetText(locale: Locale = Locale.getDefault()): String =
        target?.let { FinanceMoney.magnitude(it, currency, locale) } ?: "—"

    /** Formatted due day. */
    fun dueText(locale: Locale = Locale.getDefault(), now: Long = System.currentTimeMillis()): String? =
        FinanceFormat.day(due, locale, now)

    companion object {
        fun decode(value: Any?): FinanceGoal? {
            val c = FinanceFields.of(value) ?: return null
            // Id and name are required, so a row lacking either returns null and is dropped by
            // list decoding.
            val id = c.string("id") ?: return null
            val name = c.string("name", "title", "label") ?: return null
            // Locale.ROOT keeps upper-casing independent of the device language.
            val currency = c.string("currency")?.uppercase(Locale.ROOT).orEmpty()
            // "progress" feeds boxProgress as a share, while "progress_amount" is an alias for
            // saved; due keeps only its first ten characters.
            return FinanceGoal(id = id, name = name, target = c.number("target", "goal", "amount"),
                saved = c.number("saved", "current", "funded", "progress_amount"),
                currency = currency,
                due = c.string("by", "due", "target_date")?.take(10),
                reachedFlag = c.flag("reached", "done"),
                boxProgress = FinancePercent.share(c.number("progress")))
        }
    }
}
