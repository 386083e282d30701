package glass.relay.bridge.work

/**
 * The trust dial positions and their wire values.
 */
enum class Trust(val wire: String) {
    /**
     * Wire values must stay distinct, since the lookup takes the first match.
     */
    AskFirst("ask_first"),
    AskBig("ask_big"),
    DontAsk("dont_ask");

    companion object {
        /** Exact match on the wire value; unknown or null falls to the
         *  middle, [AskBig], rather than to either extreme. */
        fun of(wire: String?): Trust =
            entries.firstOrNull { it.wire == wire } ?: AskBig
    }
}
