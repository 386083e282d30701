package glass.relay.bridge.steer

/** How a call was stopped, with its value on the wire. */
enum class SteerStop(val wire: String) {
    /**
     * Only the wire string is sent, so constant names can change freely.
     */
    CONVERSATION("conversation"),

    OFF("off"),
}
