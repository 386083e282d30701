package glass.relay.bridge.account

/**
 * The balance read: ask who is signed in, send the bearer to the ledger and
 * hand back the snapshot decoded. Every way this exchange ends without a
 * balance is a named fault.
 */
class Credits(
    private val transport: AccountTransport,
    private val credentials: suspend () -> Authorization,
    private val configured: Boolean = true,
    private val log: (String) -> Unit = {},
) {
    suspend fun balance(): CreditLookup {
        // Checked before any credentials are requested.
        if (!configured) return CreditLookup.Refused(CreditFault.NotConfigured)
        val authorization = credentials()
        if (authorization == Authorization.SignedOut) return CreditLookup.SignedOut
        if (authorization is Authorization.Refused) {
            return CreditLookup.Refused(fault(authorization.fault))
        }
        // Any authorization kind besides the three handled above throws here.
        if (authorization !is Authorization.Bearer) throw NoWhenBranchMatchedException()
        val bearer = authorization.token
        // A bearer this phone did not keep still goes through; it is only logged.
        if (authorization.warning != null) {
            log("credits: proceeding on a session this phone did not keep")
        }
        // A transport exception becomes ServiceDown and is not logged.
        val response = try {
            transport.send(CreditRequest.summary(bearer))
        } catch (e: Exception) {
            return CreditLookup.Refused(CreditFault.ServiceDown)
        }
        // Non-2xx: 401 maps to SessionEnded, anything else to ServiceDown.
        if (response.status !in 200..299) return CreditLookup.Refused(CreditRequest.fault(response.status))
        val balance = CreditRequest.decode(response.body)
            ?: return CreditLookup.Refused(CreditFault.ServiceDown)
        // Only the event count is logged, never the amounts or the token.
        log("credits: balance read, ${balance.events.size} movements")
        return CreditLookup.Balance(balance)
    }

    companion object {
        /**
         * Only revoked and not-configured keep their meaning. Every other account fault reads as
         * ServiceDown.
         */
        fun fault(fault: AccountFault): CreditFault = when (fault) {
            AccountFault.SessionRevoked -> CreditFault.SessionEnded
            AccountFault.NotConfigured -> CreditFault.NotConfigured
            else -> CreditFault.ServiceDown
        }
    }
}
