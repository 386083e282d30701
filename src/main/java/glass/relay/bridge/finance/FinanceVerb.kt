/*
 * Lists the request verbs the finance screen sends, each with the string that goes over the wire,
 * and groups them: isTrading picks out the trading and investment flows, and patienceSeconds sets
 * each verb's wait.
 */
package glass.relay.bridge.finance

/** The verbs this screen speaks, named once. */
enum class FinanceVerb(val wire: String) {
    /**
     * The wire string is what gets sent, so renaming a constant leaves requests unchanged, but
     * editing its string changes them.
     */
    LinkStart("link.start"),
    LinkFinish("link.finish"),
    Sync("sync"),
    InvestmentsLinkStart("investments.link.start"),
    InvestmentsLinkFinish("investments.link.finish"),
    TaxProfile("tax.profile"),
    TaxDocument("tax.document"),
    TaxReceipt("tax.receipt"),
    TaxExport("tax.export"),
    TaxIncomeClassify("tax.income.classify"),
    Transactions("transactions"),
    Categorise("categorise"),
    MovesAnswer("moves.answer"),
    MovesFollow("moves.follow"),
    MovesRefresh("moves.refresh"),
    GoalAdd("goal.add"),
    GoalRemove("goal.remove"),
    GoalFund("goal.fund"),
    ActionsApprove("actions.approve"),
    ActionsDismiss("actions.dismiss"),
    RevenueConnect("revenue.connect"),
    RevenueRemove("revenue.remove"),
    RevenueTag("revenue.tag"),
    RevenueSync("revenue.sync"),
    /**
     * Both trading verbs send a moves-prefixed wire name even though their constants say Trading.
     */
    TradingConnect("moves.snaptrade.connect"),
    TradingDisconnect("moves.snaptrade.disconnect"),
    ;

    /** Whether this verb belongs to the trading and investments flows. */
    val isTrading: Boolean
        get() = when (this) {
            // Every Moves verb counts as trading, and so do both investment link steps.
            TradingConnect, TradingDisconnect,
            MovesAnswer, MovesFollow, MovesRefresh,
            InvestmentsLinkStart, InvestmentsLinkFinish,
            -> true

            else -> false
        }

    /** Seconds to wait at most. */
    val patienceSeconds: Int
        get() = when (this) {
            // Every verb named here waits 60 or 90 seconds, and any other verb, such as
            // Transactions or Categorise, waits 30.
            MovesAnswer, TradingConnect -> 60
            MovesRefresh -> 90
            LinkFinish, Sync, InvestmentsLinkFinish,
            TaxDocument, TaxReceipt, RevenueSync -> 90
            TaxExport, ActionsApprove, RevenueConnect
            -> 60
            else -> 30
        }
}
