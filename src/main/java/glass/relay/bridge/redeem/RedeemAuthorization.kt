package glass.relay.bridge.redeem

import glass.relay.bridge.account.AccountFault
import glass.relay.bridge.account.Authorization

/**
 * The outcome of asking for an authorization.
 *
 * Both a failing and a not-signed-in account become a [RedeemOutcome] rather than an exception.
 */
sealed class RedeemAuthorization {
    /** The authorization header to attach, if any. */
    open val header: String?
        get() = null

    /** An authorization header to attach, plus a warning the caller must carry forward. */
    data class Send(override val header: String, val warning: AccountFault?) : RedeemAuthorization() {
        // Keeps the bearer token out of logs.
        override fun toString(): String = "Send(warning=$warning)"
    }

    /** No authorization at all, and an outcome to hand back instead. */
    data class Refused(val outcome: RedeemOutcome) : RedeemAuthorization()

    companion object {
        /**
         * Translate an [Authorization] into what the transport accepts.
         *
         * A revoked session becomes "not signed in"; offline and timed-out faults get their own
         * copy, and every other fault is reported as an upstream failure.
         */
        fun of(authorization: Authorization): RedeemAuthorization = when (authorization) {
            is Authorization.Bearer ->
                Send("Bearer ${authorization.token}", authorization.warning)

            // No header is produced here. The caller gets an outcome to show instead.
            Authorization.SignedOut -> Refused(RedeemOutcome.SignedOut(RedeemCopy.SignedOut))

            is Authorization.Refused -> Refused(
                when (authorization.fault) {
                    // A revoked session reads as signed out, but with its own copy, apart from
                    // never having signed in.
                    AccountFault.SessionRevoked ->
                        RedeemOutcome.SignedOut(RedeemCopy.RefreshRefused)
                    AccountFault.Offline ->
                        RedeemOutcome.Offline(RedeemCopy.Offline)
                    // Every fault not matched above falls to the upstream outcome, so a new fault
                    // kind lands there with no compile error.
                    AccountFault.TimedOut ->
                        RedeemOutcome.TimedOut(RedeemCopy.TimedOut)
                    else ->
                        RedeemOutcome.Upstream(RedeemCopy.Upstream)
                },
            )
        }
    }
}
