package glass.relay.bridge.account

import java.util.Locale

/**
 * Why an account step can fail. Every case carries a [logName], from which its strings-table
 * key ([resourceName]) is derived; only [NotKept] carries extra detail.
 */
sealed class AccountFault(val logName: String) {
    /** No network. */
    data object Offline : AccountFault("offline")
    /** The request timed out. */
    data object TimedOut : AccountFault("timedOut")
    /** The code was rejected. */
    data object BadCode : AccountFault("") {
        override fun toString(): String = ""
    }
    /** The address was refused. */
    data object AddressRefused : AccountFault("addressRefused")
    /** Too many code requests. */
    data object TooManyCodes : AccountFault("tooManyCodes")
    /** The mail could not be sent. */
    data object MailRefused : AccountFault("mailRefused")
    /** The service is down. */
    data object ServiceDown : AccountFault("serviceDown")
    /** The session could not be kept; [detail] says why. */
    data class NotKept(val detail: String) : AccountFault("notKept")
    /** The session was revoked. */
    data object SessionRevoked : AccountFault("sessionRevoked")
    /** Account isn't configured. */
    data object NotConfigured : AccountFault("notConfigured")

    /** The strings-table key for this case — `account_fault_` followed by the converted [logName]. */
    val resourceName: String get() = "account_fault_" + logName.snakeCase()

    /** Rewrites the log name into its key form and lowercases it. */
    private fun String.snakeCase() =
        replace(Regex(""), "$1_$2").lowercase(Locale.ROOT)

    companion object {
        /** Every case. */
        val ALL: List<AccountFault>
            get() = listOf(
                Offline, TimedOut, BadCode, AddressRefused, MailRefused,
                TooManyCodes, ServiceDown, SessionRevoked, NotKept("detail"), NotConfigured,
            )
    }
}
