package glass.relay.bridge.voice

/**
 * The state of a voice call, as one value.
 */
data class VoiceCallState(
    val voice: VoiceSessionState? = null,
    val session: VoiceScreenSession = VoiceScreenSession(),
    val open: Boolean = false,
    val transcribing: Boolean = false,
    val muted: Boolean = false,
    val speaking: Boolean = false,
    val linkOpen: Boolean = false,
    /** Whether this call began with the wake word. */
    val byWake: Boolean = false,
    val answered: Boolean = false,
    /** This call's own translation. */
    val translation: TranslateState = TranslateState(),
    val translating: Boolean = false,
    val notice: TranslationNotice? = null,
    /** How the last reply ended, if it has. */
    val lastEnd: VoiceTurnEnd? = null,
    val endSentence: VoiceTurnEnd.Sentence? = null,
)
