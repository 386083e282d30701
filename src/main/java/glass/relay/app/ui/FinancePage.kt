/*
 * Names the finance view's pages as singleton objects plus one id-carrying page, and the companion
 * maps a bridge section to its page with an exhaustive when.
 */
package glass.relay.app.ui

/**
 * A page of the finance view.
 */
sealed interface FinancePage {

    data object Moves : FinancePage

    data object Actions : FinancePage

    /** A single money move, by id. */
    data class Action(val id: String) : FinancePage

    data object Goals : FinancePage

    data object Revenue : FinancePage

    data object Trading : FinancePage

    data object Taxes : FinancePage

    /**
     * of never yields Scorecard, Deposits or Portfolio, so callers must name these pages directly.
     */
    data object Scorecard : FinancePage

    data object Deposits : FinancePage

    data object Portfolio : FinancePage

    companion object {
        /**
         * The page a section opens to, or null for sections without a page
         * of their own.
         */
        fun of(section: glass.relay.bridge.finance.FinanceSection): FinancePage? = when (section) {
            // Six sections map one to one onto same-named pages; Action never comes from here, as
            // a section carries no id.
            glass.relay.bridge.finance.FinanceSection.Moves -> Moves
            glass.relay.bridge.finance.FinanceSection.Actions -> Actions
            glass.relay.bridge.finance.FinanceSection.Goals -> Goals
            glass.relay.bridge.finance.FinanceSection.Revenue -> Revenue
            glass.relay.bridge.finance.FinanceSection.Trading -> Trading
            glass.relay.bridge.finance.FinanceSection.Taxes -> Taxes
            // The remaining eight sections share one null branch; with no else, a section added to
            // the enum will not compile until listed here or above.
            glass.relay.bridge.finance.FinanceSection.Accounts,
            glass.relay.bridge.finance.FinanceSection.Spending,
            glass.relay.bridge.finance.FinanceSection.Budgets,
            glass.relay.bridge.finance.FinanceSection.Recurring,
            glass.relay.bridge.finance.FinanceSection.Recent,
            glass.relay.bridge.finance.FinanceSection.NetWorth,
            glass.relay.bridge.finance.FinanceSection.Investments,
            glass.relay.bridge.finance.FinanceSection.Rules -> null
        }
    }
}
