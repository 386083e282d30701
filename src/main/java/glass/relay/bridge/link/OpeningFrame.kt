package glass.relay.bridge.link

/**
 * The handshake's two opening frame types.
 *
 * `AUTH` is what a connector sends first; `PHONE_HELLO` is this client's
 * announcement that a phone is here, sent once the handshake is done.
 */
object OpeningFrame {
    /**
     * These strings travel as the envelope's `type` field, so both ends must match them exactly.
     */
    const val AUTH = "auth"
    const val PHONE_HELLO = "phone.hello"
}
