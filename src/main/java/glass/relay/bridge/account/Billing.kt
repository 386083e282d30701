/*
 * Billing asks the account service for the subscription status or a portal link, and turns sign-in
 * state, transport errors and HTTP status codes into typed results. Both public methods go through
 * send. It checks configuration, obtains credentials, builds the request with the bearer token and
 * sorts the reply. The caller then decodes the body. A 2xx body that decodes to null is reported
 * as ServiceDown.
 */
package glass.relay.bridge.account

class Billing(
    private val transport: AccountTransport,
    private val credentials: suspend () -> Authorization,
    private val configured: Boolean = true,
    private val log: (String) -> Unit = {},
) {
    suspend fun status(): SubscriptionLookup = when (val sent = send(SubscriptionRequest::status)) {
        Sent.SignedOut -> SubscriptionLookup.SignedOut
        is Sent.Refused -> SubscriptionLookup.Refused(sent.fault)
        is Sent.Answered -> SubscriptionRequest.decode(sent.body)
            ?.also { log("subscription: status read, subscribed=${it.subscribed}") }
            ?.let(SubscriptionLookup::Plan)
            ?: SubscriptionLookup.Refused(SubscriptionFault.ServiceDown)
    }

    suspend fun portal(): SubscriptionPortal = when (val sent = send(SubscriptionRequest::portal)) {
        Sent.SignedOut -> SubscriptionPortal.SignedOut
        is Sent.Refused -> SubscriptionPortal.Refused(sent.fault)
        is Sent.Answered -> SubscriptionRequest.portalUrl(sent.body)
            ?.also { log("subscription: portal opened") }
            ?.let(SubscriptionPortal::Open)
            ?: SubscriptionPortal.Refused(SubscriptionFault.ServiceDown)
    }

    // The checks run in order, so an unconfigured Billing never invokes credentials(). Only
    // statuses from 200 to 299 count as answered: 204 gives Answered, while 401 is mapped through
    // SubscriptionRequest.fault.
    private suspend fun send(build: (String) -> HttpRequest): Sent {
        if (!configured) return Sent.Refused(SubscriptionFault.NotConfigured)
        val authorization = credentials()
        if (authorization == Authorization.SignedOut) return Sent.SignedOut
        if (authorization is Authorization.Refused) return Sent.Refused(fault(authorization.fault))
        // Any Authorization other than SignedOut or Refused reaching this cast must be a Bearer,
        // otherwise it throws ClassCastException.
        val bearer = authorization as Authorization.Bearer
        bearer.warning?.let { log("subscription: proceeding on a session this phone did not keep") }
        // Only building and sending the request count as a service failure.
        val reply = try {
            transport.send(build(bearer.token))
        } catch (e: Exception) {
            // This return leaves send itself, so an exception from either build or transport.send
            // becomes ServiceDown.
            return Sent.Refused(SubscriptionFault.ServiceDown)
        }
        return if (reply.status in 200..299) Sent.Answered(reply.body)
        else Sent.Refused(SubscriptionRequest.fault(reply.status))
    }

    // The intermediate outcome of send is shared by status and portal, and each maps it onto its
    // own result type.
    private sealed class Sent {
        class Answered(val body: String) : Sent()
        data class Refused(val fault: SubscriptionFault) : Sent()
        data object SignedOut : Sent()
    }

    companion object {
        /**
         * Every account fault except SessionRevoked and NotConfigured collapses into ServiceDown.
         */
        fun fault(fault: AccountFault): SubscriptionFault = when (fault) {
            AccountFault.SessionRevoked -> SubscriptionFault.SessionEnded
            AccountFault.NotConfigured -> SubscriptionFault.NotConfigured
            else -> SubscriptionFault.ServiceDown
        }
    }
}
