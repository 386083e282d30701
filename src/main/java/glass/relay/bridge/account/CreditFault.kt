package glass.relay.bridge.account

/**
 * Why the balance could not be read. Every failure that is neither a missing
 * configuration nor an ended session reads [ServiceDown].
 */
enum class CreditFault(val sentenceKey: String?) {
    /**
     * A null key means this fault has no sentence of its own.
     */
    NotConfigured(null),
    SessionEnded("billing_credits_sign_in_again"),
    ServiceDown("billing_unreachable"),
}
