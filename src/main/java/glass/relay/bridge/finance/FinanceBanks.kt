package glass.relay.bridge.finance

/**
 * Whether this build may name institutions at all.
 */
object FinanceBanks {
    /**
     * A compile-time constant, so every run of this build gives the same answer.
     */
    const val OPEN: Boolean = false
}
