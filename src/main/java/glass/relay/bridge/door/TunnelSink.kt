package glass.relay.bridge.door

/**
 * The receiving end of one exchange: what the other side answered to it.
 */
interface TunnelSink {

    /** The answer's status and headers. */
    fun onHead(status: Int, headers: Map<String, String>) {}

    /** Body bytes, in order. */
    fun onBody(bytes: ByteArray) {}

    /** The answer is complete. */
    fun onEnd() {}

    /** The exchange failed, for the given reason. */
    fun onFailure(failure: DoorFailure) {}
}
