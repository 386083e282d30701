package glass.relay.bridge.account

/**
 * The account's answer to "may I attach a request?": the bearer token, or the reason there
 * isn't one.
 *
 * [Bearer] carries an optional [warning]: a fault reported to the caller while the request
 * still proceeds. [Refused] carries the fault that stops it. [SignedOut] means there is no
 * account.
 */
sealed class Authorization {
    /**
     * Equality still compares the token even though toString hides it.
     */
    data class Bearer(
        val token: String,
        val warning: AccountFault? = null,
    ) : Authorization() {
        // The token is a credential, so it is kept out of toString.
        override fun toString(): String = "Bearer(warning=$warning)"
    }

    /**
     * Unlike a Bearer warning, this fault means no token is attached.
     */
    data class Refused(val fault: AccountFault) : Authorization()
    data object SignedOut : Authorization()
}
