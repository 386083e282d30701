package glass.relay.bridge.account

/**
 * Result of reading the subscription: a [Plan], a [Refused] read with its
 * fault, or [SignedOut] when there is no account to read.
 */
sealed class SubscriptionLookup {
    data class Plan(val plan: SubscriptionPlan) : SubscriptionLookup()
    data class Refused(val fault: SubscriptionFault) : SubscriptionLookup()
    /**
     * Has no fault, unlike Refused, because there is no account to read.
     */
    data object SignedOut : SubscriptionLookup()
}
