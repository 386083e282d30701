package glass.relay.bridge.finance

/** Your side of the scorecard: approved and refused counts, and your paper positions. */
data class FinanceScoreYou(
    val approved: Int?,
    val refused: Int?,
    val paper: List<FinancePaper>,
) {
    companion object {
        /**
         * A paper entry that is not a field object answers null to the list instead of being
         * decoded.
         */
        fun decode(c: FinanceFields) = FinanceScoreYou(
            approved = c.count("approved"),
            refused = c.count("refused"),
            paper = c.list("paper") { FinancePaper.decode(FinanceFields.of(it) ?: return@list null) },
        )
    }
}
