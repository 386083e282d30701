package glass.relay.bridge.meet

/**
 * Reason codes for a meet's text, as sent on the wire.
 */
enum class MeetTextReason(val wire: String) {
    DOWN("down"),
    NO_CREDIT("no_credit"),
    DID_NOT_OPEN("did_not_open"),
    MICROPHONE_OFF("microphone_off"),
    GETTING_READY("getting_ready"),
    ;

    companion object {
        /**
         * A null or unknown code gives null instead of throwing.
         */
        fun of(raw: String?): MeetTextReason? = entries.firstOrNull { it.wire == raw }
    }
}
