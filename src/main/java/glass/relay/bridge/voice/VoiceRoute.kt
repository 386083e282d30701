package glass.relay.bridge.voice

/**
 * Where reply audio goes, with the name it has on the wire.
 */
enum class VoiceRoute(val wire: String) {
    /** In the ear. */
    Ear("ear"),

    /** On the speaker. */
    Speaker("speaker"),
    ;

    /**
     * Unknown, empty or null names fall back to Ear, so a missing route plays in the ear.
     */
    companion object {
        /** The route named [wire]; [Ear] for anything unknown. */
        fun of(wire: String?): VoiceRoute = entries.firstOrNull { it.wire == wire } ?: Ear
    }
}
