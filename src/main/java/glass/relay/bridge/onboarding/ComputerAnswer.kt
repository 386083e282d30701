package glass.relay.bridge.onboarding

/**
 * Which computer the member uses, as answered during onboarding.
 *
 * @property wire the value sent as `which` to `POST /api/computer-link` and the
 *   value stored for the answer; [of] reads it back.
 */
enum class ComputerAnswer(val wire: String) {
    /**
     * Wire values are both stored under PREFS_KEY and sent to the server, so changing one makes
     * older stored answers read back as null from of.
     */
    MAC("mac"),
    WINDOWS("windows"),

    /** "I don't use a computer." */
    NO_COMPUTER("none");

    /**
     * Whether this answer sends the member a setup link by e-mail.
     *
     * `false` for [NO_COMPUTER] and only there.
     */
    val sendsLink: Boolean get() = this != NO_COMPUTER

    /** The localization key of this answer's title. */
    val titleKey: String
        get() = when (this) {
            MAC -> "setup_computer_answer_mac"
            WINDOWS -> "setup_computer_answer_windows"
            NO_COMPUTER -> "setup_computer_answer_none"
        }

    /**
     * of matches wire exactly, case included, so null, an empty string or any unknown value gives
     * null.
     */
    companion object {
        const val NO_COMPUTER_KEY = "no_computer"

        /** The preferences key the answer is stored under. */
        const val PREFS_KEY = "onboarding.computerAnswer"

        /** The localization key of the question. */
        const val QUESTION_KEY = "setup_computer_question"

        /** The answer a stored value names, or null. */
        fun of(stored: String?): ComputerAnswer? = entries.find { it.wire == stored }
    }
}
