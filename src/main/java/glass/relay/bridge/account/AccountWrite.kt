package glass.relay.bridge.account

/** Did a credential write actually reach the vault? */
sealed class AccountWrite {
    data object Kept : AccountWrite()
    data class Refused(val detail: String) : AccountWrite()

    /**
     * Only Kept counts; every Refused is false, whatever its detail.
     */
    val isKept: Boolean get() = this == Kept
}
