package glass.relay.bridge.diagnostics

/**
 * The point every wire send goes through: one request in, one response out.
 */
interface AppEventTransport {
    /** Sends one request and returns the server's response. */
    @Throws(Exception::class)
    suspend fun send(request: AppEventRequest): AppEventResponse
}
