package glass.relay.bridge.finance

/** You and your portfolio against the benchmarks, on one page. */
data class FinanceScorecard(
    /** The day the scored stretch began. */
    val since: String?,
    val portfolioReturn: Double?,
    val benchmarks: List<FinanceBenchmark>,
    val you: FinanceScoreYou?,
) {
    companion object {
        /**
         * A missing or unreadable "you" leaves `you` null, and benchmark entries that are not
         * field objects answer null.
         */
        fun decode(c: FinanceFields) = FinanceScorecard(
            since = c.string("since"),
            portfolioReturn = c.number("portfolio_return"),
            benchmarks = c.list("benchmarks") { FinanceBenchmark.decode(FinanceFields.of(it) ?: return@list null) },
            you = c.fields("you")?.let(FinanceScoreYou::decode),
        )
    }
}
