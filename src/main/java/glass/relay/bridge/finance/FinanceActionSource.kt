package glass.relay.bridge.finance

/** Where a finance action comes from. */
sealed interface FinanceActionSource {
    data object Revenue : FinanceActionSource
    data class Mail(val sender: String?) : FinanceActionSource
    data object Moves : FinanceActionSource
    data object Stripe : FinanceActionSource
    data object Day : FinanceActionSource
    data object Noticed : FinanceActionSource

    /**
     * Unlike Mail, whose sender may be null, From always carries a sender.
     */
    data class From(val sender: String) : FinanceActionSource

    data object PayPal : FinanceActionSource
    data object Rule : FinanceActionSource

    /** Any other source, kept by its word. */
    data class Other(val word: String) : FinanceActionSource
}
