package glass.relay.bridge.finance

/** The bank chosen during linking; sent with the link finish. */
data class FinanceLinkedInstitution(
    val id: String,
    val name: String,
)
