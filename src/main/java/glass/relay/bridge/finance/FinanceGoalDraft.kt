package glass.relay.bridge.finance

import java.util.Locale

import org.json.JSONObject

/** The typed goal add form; only a positive target and an ISO currency validate. */
data class FinanceGoalDraft(
    val name: String = "", val target: String = "", val currency: String, val by: String? = null
) {
    /** Validated `goal_add` command, or null until the user's input is valid. */
    fun command(locale: Locale = Locale.getDefault()): FinanceCommand? {
        val label = name.trim()
        if (label.isEmpty()) return null
        // The target is parsed in the user's locale, and amounts of zero cents or less are
        // rejected.
        val amount = FinanceTyped.amount(target, locale)?.takeIf { FinanceMoney.cents(it) > 0 } ?: return null
        // The currency is checked as stored; only of() upper-cases it.
        if (!FinanceMoney.isCode(currency)) return null
        val json = JSONObject().put("name", label).put("target", amount).put("currency", currency)
        // A null due date is omitted from the payload rather than sent as null.
        if (by != null) json.put("by", by)
        return FinanceCommand(FinanceVerb.GoalAdd, json)
    }

    companion object {
        /**
         * An invalid code falls back to CAD.
         */
        fun of(currency: String): FinanceGoalDraft =
            FinanceGoalDraft(currency = currency.uppercase(Locale.ROOT).takeIf { FinanceMoney.isCode(it) } ?: "CAD")
    }
}
