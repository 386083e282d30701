package glass.relay.bridge.meet

/**
 * How a meeting ends, with the name each end goes by on the wire.
 */
enum class MeetEnd(val wire: String) {
    DONE("done"),

    LEFT("left");

    companion object {
        /**
         * The match is exact and case-sensitive, so null, "Done" or unknown names give null.
         */
        fun of(raw: String?): MeetEnd? = entries.firstOrNull { it.wire == raw }
    }
}
