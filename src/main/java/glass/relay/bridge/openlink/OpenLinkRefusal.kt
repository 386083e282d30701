/*
 * Lists the ways laying a link can fail, two of them carrying a scheme, and maps each case to a
 * fixed snake_case word through `reason`.
 */
package glass.relay.bridge.openlink

/** Why a link failed to lay; `reason` names it as a word. */
sealed class OpenLinkRefusal {
    data object Empty : OpenLinkRefusal()
    data object TooLong : OpenLinkRefusal()
    data object NotALink : OpenLinkRefusal()
    data class BlockedScheme(val scheme: String) : OpenLinkRefusal()
    data class OwnScheme(val scheme: String) : OpenLinkRefusal()
    data object NotificationsOff : OpenLinkRefusal()
    data object NotifyFailed : OpenLinkRefusal()

    /**
     * The carried scheme never enters the word, so BlockedScheme and OwnScheme report only their
     * kind.
     */
    val reason: String get() = when (this) {
        Empty -> "empty"
        TooLong -> "too_long"
        NotALink -> "not_a_link"
        is BlockedScheme -> "blocked_scheme"
        is OwnScheme -> "own_scheme"
        NotificationsOff -> "notifications_off"
        NotifyFailed -> "notify_failed"
    }
}
