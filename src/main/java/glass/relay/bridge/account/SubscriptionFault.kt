package glass.relay.bridge.account

/**
 * Why the subscription could not be read, with the catalogue key of the
 * sentence shown to the user (`null` where there is none).
 */
enum class SubscriptionFault(val sentenceKey: String?) {
    /** Not set up; there is no sentence to show. */
    NotConfigured(null),

    /** The session has ended; the user is asked to sign in again. */
    SessionEnded("billing_subscription_sign_in_again"),

    /** There is no membership, so there is nothing to manage. */
    NoSubscription("billing_nothing_to_manage"),

    /** The service could not be reached. */
    ServiceDown("billing_unreachable"),
}
