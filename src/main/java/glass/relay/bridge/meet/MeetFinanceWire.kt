package glass.relay.bridge.meet

/**
 * The finance card's wire keys and the connector slugs of its two managed doors.
 */
internal object MeetFinanceWire {
    const val SUMMARY = "summary"
    const val OFFERS = "offers"

    /** The managed doors' connector slugs. */
    val BANK_CONNECTORS = setOf("bank", "plaid")
    /**
     * Slugs are compared after lowercasing, so every entry here must be lowercase to match.
     */
    val INVESTMENT_CONNECTORS = setOf("snaptrade", "investments", "brokerage")
}
