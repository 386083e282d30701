/*
 * Gathers the string values of an error frame's code field that the bridge recognises, as
 * constants so every sender and handler compares the same literals.
 */
package glass.relay.bridge.link

/**
 * The `error` frame `code` values the bridge handles.
 */
object LinkErrorCodes {

    const val BAD_ENVELOPE: String = "bad_envelope"

    const val UNSUPPORTED_VERSION: String = "unsupported_version"

    const val UNKNOWN_TYPE: String = "unknown_type"

    const val NOT_IMPLEMENTED: String = "not_implemented"

    const val UNSUPPORTED: String = "unsupported"

    const val NO_SUCH_SESSION: String = "no_such_session"

    const val FAILED: String = "failed"

    const val BAD_PAYLOAD: String = "bad_payload"
}
