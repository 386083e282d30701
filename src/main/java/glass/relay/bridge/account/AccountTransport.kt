package glass.relay.bridge.account

/** What the account uses to reach the relay. */
fun interface AccountTransport {
    /** Send [request] to the relay and return its reply. */
    suspend fun send(request: HttpRequest): HttpReply
}
