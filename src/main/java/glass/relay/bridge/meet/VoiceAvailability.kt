package glass.relay.bridge.meet

/** Why the ears aren't listening, as a wire code. */
enum class VoiceAvailability(val wire: String) {
    OK(""),
    NO_CREDIT("no_credit"),
    DOWN("down"),
    REFUSED("refused");

    companion object {
        /** `creditsSpent` decides what a `no_credit` code means: only when it
         *  is true is it [NO_CREDIT], otherwise it reads as [REFUSED].
         *  A `refused` code and any unknown code give null. */
        fun of(raw: String?, creditsSpent: Boolean? = null): VoiceAvailability? = when (raw) {
            NO_CREDIT.wire -> if (creditsSpent == true) NO_CREDIT else REFUSED
            REFUSED.wire -> null
            else -> entries.find { it.wire == raw }
        }
    }
}
