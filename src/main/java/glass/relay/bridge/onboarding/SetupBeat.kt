package glass.relay.bridge.onboarding

/**
 * The screens of the setup walk, each with the raw name it is stored under.
 */
enum class SetupBeat(val raw: String) {
    SignIn("signIn"),
    Glasses("glasses"),
    Code("code"),
    Box("box"),
    Computer("computer"),
    ;

    companion object {
        /**
         * Null or unmatched raw gives null; matching is exact and case-sensitive.
         */
        fun of(raw: String?): SetupBeat? = entries.firstOrNull { it.raw == raw }
    }
}
