package glass.relay.bridge.finance

/** One account selected during linking; sent with the link finish. */
data class FinanceLinkedAccount(
    val id: String,
    val name: String,
    val mask: String?,
)
