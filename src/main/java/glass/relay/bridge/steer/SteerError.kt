package glass.relay.bridge.steer

/** The fixed error vocabulary; `wire` is the name sent in result frames. */
enum class SteerError(val wire: String) {
    /**
     * Only the string reaches the wire. Renaming a constant leaves frames unchanged, but changing
     * its string changes the protocol.
     */
    NOT_FRONT("not_front"),
    LOCKED("locked"),
    SETUP("setup"),
    BUSY("busy"),                  // carries the interrupting sheet
    UNKNOWN_SCREEN("unknown_screen"),
    CANNOT_GO("cannot_go"),
    NOT_ON_SCREEN("not_on_screen"),
    MOVED("moved"),                // ref from a different top / ON mismatch
    DISABLED("disabled"),
    KIND("kind"),                  // the relay may not press this control
    TOUCHED("touched"),            // glass touched — press dies at ring time
    STOPPED("stopped"),
    TOO_FAST("too_fast"),
    VERSION("version"),            // frame.v outside the spoken range
}
