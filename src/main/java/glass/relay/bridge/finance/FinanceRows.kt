package glass.relay.bridge.finance

/** Tap behaviour and tap names of the finance section rows. */
object FinanceRows {
    /** Does tapping this section row open a detail surface, or is it read-only
     *  report text? Opening is navigation, not an execution. */
    fun opens(section: FinanceSection): Boolean = when (section) {
        // This `when` has no else branch, so adding a FinanceSection will not compile until it is
        // placed as opening or read-only here.
        FinanceSection.Taxes,
        FinanceSection.Moves,
        FinanceSection.Goals,
        FinanceSection.Revenue,
        FinanceSection.Actions,
        FinanceSection.Trading -> true
        // These stay visible, non-opening continuity rows.
        FinanceSection.Accounts,
        FinanceSection.Spending,
        FinanceSection.Budgets,
        FinanceSection.Recurring,
        FinanceSection.Recent,
        FinanceSection.NetWorth,
        FinanceSection.Investments,
        FinanceSection.Rules -> false
    }

    /**
     * Every section has a tap name, including the read-only ones. Each name is
     * "finance.section_row." followed by the section in snake_case, so NetWorth becomes
     * "net_worth".
     */
    fun tapName(section: FinanceSection): String = when (section) {
        FinanceSection.Taxes -> "finance.section_row.taxes"
        FinanceSection.Moves -> "finance.section_row.moves"
        FinanceSection.Goals -> "finance.section_row.goals"
        FinanceSection.Revenue -> "finance.section_row.revenue"
        FinanceSection.Actions -> "finance.section_row.actions"
        FinanceSection.Trading -> "finance.section_row.trading"
        FinanceSection.Accounts -> "finance.section_row.accounts"
        FinanceSection.Spending -> "finance.section_row.spending"
        FinanceSection.Budgets -> "finance.section_row.budgets"
        FinanceSection.Recurring -> "finance.section_row.recurring"
        FinanceSection.Recent -> "finance.section_row.recent"
        FinanceSection.NetWorth -> "finance.section_row.net_worth"
        FinanceSection.Investments -> "finance.section_row.investments"
        FinanceSection.Rules -> "finance.section_row.rules"
    }
}
