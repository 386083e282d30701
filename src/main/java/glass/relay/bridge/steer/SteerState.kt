package glass.relay.bridge.steer

/** The app's state, with its value on the wire. */
enum class SteerState(val wire: String) {
    /**
     * Each wire string is what gets sent, so renaming a constant leaves it unchanged.
     */
    FRONT("front"),

    SETUP("setup"),

    BACKGROUND("background"),

    LOCKED("locked"),
}
