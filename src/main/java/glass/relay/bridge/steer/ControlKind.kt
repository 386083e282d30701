package glass.relay.bridge.steer

/**
 * What a control does. The relay may press only [GO] and [SET] on its own; every other kind,
 * [UNKNOWN] included, needs a yes first.
 */
enum class ControlKind(val wire: String) {
    /**
     * The wire string is what the agent sees as an Act's kind, so renaming one changes the
     * payload.
     */
    GO("go"), SET("set"), FIELD("field"), SEND("send"), PAY("pay"),
    DELETE("delete"), ACCOUNT("account"), CONSENT("consent"), INSTALL("install"),
    ANSWER("answer"), LEAVE("leave"), INTERNAL("internal"), UNKNOWN("unknown");

    /** Relay-allowed presses (no yes needed). */
    val relayMayPress: Boolean
        get() = this == GO || this == SET
}
