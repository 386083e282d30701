/*
 * Decodes a goal list from either a bare JSON array or an object with an items or goals list,
 * dropping any entry FinanceGoal.decode rejects, and derives the still-unreached goals.
 */
package glass.relay.bridge.finance

import org.json.JSONArray

/** The goal list plus its active subset. */
data class FinanceGoals(val items: List<FinanceGoal>) {
    /** Unreached goals. */
    val active: List<FinanceGoal> get() = items.filter { !it.isReached }

    companion object {
        fun decode(value: Any?): FinanceGoals? {
            if (value is JSONArray) return FinanceGoals((0 until value.length()).mapNotNull { FinanceGoal.decode(value.opt(it)) })
            val c = FinanceFields.of(value) ?: return null
            return FinanceGoals(c.list("items", "goals", transform = FinanceGoal::decode))
        }
    }
}
