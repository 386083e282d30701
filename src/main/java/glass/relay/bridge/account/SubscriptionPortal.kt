package glass.relay.bridge.account

/**
 * Result of opening the billing portal, alongside [SubscriptionLookup].
 */
sealed class SubscriptionPortal {
    data class Open(val url: String) : SubscriptionPortal() {
        // Keeps the URL out of logs.
        override fun toString() = "Open(…)"
    }
    /**
     * Shares SubscriptionFault with SubscriptionLookup, so both use the same sentence keys.
     */
    data class Refused(val fault: SubscriptionFault) : SubscriptionPortal()
    data object SignedOut : SubscriptionPortal()
}
