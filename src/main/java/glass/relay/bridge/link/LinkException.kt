package glass.relay.bridge.link

/**
 * A transport- or protocol-level failure. The [code] lets callers (and tests)
 * distinguish a malformed frame from a version mismatch without parsing prose.
 */
class LinkException(
    val code: Code,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * Adding a value breaks any exhaustive `when` over Code that has no else branch.
     */
    enum class Code {
        /** An inbound frame could not be decoded. */
        Malformed,

        /** Major version mismatch. */
        VersionMismatch,

        /** An outbound frame could not be committed. */
        OutboxFull,

        /** The socket could not be opened or failed terminally. */
        SocketFailed,

        /** The connection could not authenticate. */
        Refused,
    }
}
