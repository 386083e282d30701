package glass.relay.bridge.account

sealed class AccountState {
    data object SignedOut : AccountState()
    data class SignedIn(val sessionValue: AccountSession) : AccountState()
    /** A session exists but expires within [MARGIN_MS]. */
    data class Stale(val sessionValue: AccountSession) : AccountState()

    val session: AccountSession?
        get() = when (this) {
            is SignedOut -> null
            is SignedIn -> sessionValue
            is Stale -> sessionValue
        }

    val hasAccount: Boolean get() = session != null

    companion object {
        const val MARGIN_MS = 60_000L

        /** Classifies [session] against [now], treating sessions within [MARGIN_MS] of expiry as stale. */
        fun of(session: AccountSession?, now: Long): AccountState = when {
            session == null -> SignedOut
            // Exactly MARGIN_MS left already counts as stale. For example, expiresAt - now =
            // 60_000 gives Stale. Expired sessions are Stale too, never SignedOut.
            session.expiresAt - now > MARGIN_MS -> SignedIn(session)
            else -> Stale(session)
        }
    }
}
