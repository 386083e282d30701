package glass.relay.bridge.finance

/** The things the finance screen can show. */
enum class FinanceSection(val english: String) {

    Accounts("Accounts"),
    Spending("Spending"),
    Budgets("Budgets"),
    Recurring("Recurring"),
    /**
     * The label differs from the constant's name, so display must use `english`, never `name`.
     */
    Recent("Transactions"),
    NetWorth("Net worth"),
    Goals("Goals"),
    Revenue("Revenue"),
    Actions("Done for you"),
    Rules("Rules"),
    Taxes("Taxes"),
    Investments("Investments"),
    Trading("Trading"),
    Moves("Relay's moves");

    /** Whether this section belongs to the trading corner. */
    val isTrading: Boolean get() = this in TRADING

    /** Whether this screen is anything other than the basic banking sections. */
    val isPart: Boolean get() = this != Accounts && this != Spending && this != Budgets && this != Recurring && this != Recent

    companion object {

        /** The sections that touch a brokerage or an autonomous trade. */
        val TRADING: Set<FinanceSection> = setOf(Investments, Trading, Moves)
    }

    /** Whether this section needs bank data. */
    val needsBank: Boolean get() = when (this) {
        // This `when` has no else, so a new section will not compile until it is placed on one
        // side. Investments needs bank data even though it is in TRADING.
        Accounts, Spending, Budgets, Recurring, Recent, Investments, NetWorth, Rules -> true
        Taxes, Moves, Goals, Revenue, Actions, Trading -> false
    }
}
