package glass.relay.app.ui

import glass.relay.bridge.finance.FinanceLinkWords

/**
 * [FinanceLinkWords] built from the given texts.
 */
class FinanceLinkerWords(
    override val yourBank: String,
    override val didntConnect: String,
    private val alreadyConnectedFormat: String,
    val couldNotOpen: String,
    val failed: String,
    val noAnswer: String,
    val offline: String,
) : FinanceLinkWords {
    /**
     * The bank name fills the format's placeholder, so "%s is already linked" with "Savings" gives
     * "Savings is already linked".
     */
    override fun alreadyConnected(bank: String): String = alreadyConnectedFormat.format(bank)

    /**
     * Screen copy for a failed reply, or null when it succeeded. Sentinel
     * errors map to the stored texts; any other error is shown as it is.
     */
    fun sentence(result: glass.relay.bridge.finance.FinanceResult): String? =
        if (result.ok) null else when (result.error) {
            "\u0000no-answer" -> noAnswer
            "\u0000not-connected" -> offline
            "\u0000failed" -> failed
            // A failed result with no error still gets the generic failure text, never null.
            null -> failed
            else -> result.error
        }
}
