package glass.relay.bridge.voice

/**
 * The reason a voice turn ended, and the one fact nearly every subscriber of the lifecycle cares
 * about.
 */
enum class VoiceTurnEnd(val wire: String) {
    USER("user"),
    CAPTURE_STOPPED("captureStopped"),
    AUDIO_INTERRUPTED("audioInterrupted"),    // another app took the glasses' audio
    LINK_LOST("linkLost"),
    RECOGNIZER_STOPPED("recognizerStopped"),
    WAKE_IDLE("wakeIdle"),
    WAKE_SESSION_LIMIT("wakeSessionLimit"),
    WAKE_BYE("wakeBye"),
    SILENT("silent"),
    CONVERSATION_LIMIT("conversationLimit"),

    /** The user turned voice off from the touchpad. */
    TOUCHPAD("touchpad");

    /** Whether the turn ended on purpose rather than being cut off. */
    val endsOnPurpose: Boolean
        get() = when (this) {
            // Both whens have no else, so a new constant must be placed in each of them before
            // this compiles.
            USER, WAKE_IDLE, WAKE_SESSION_LIMIT, WAKE_BYE, SILENT, CONVERSATION_LIMIT, CAPTURE_STOPPED,
            TOUCHPAD,
            -> true
            AUDIO_INTERRUPTED, LINK_LOST, RECOGNIZER_STOPPED -> false
        }

    /** The sentence this ending puts on the panel: only where the user is owed an explanation. */
    val sentence: Sentence?
        get() = when (this) {
            USER, WAKE_IDLE, WAKE_SESSION_LIMIT, WAKE_BYE, SILENT, CAPTURE_STOPPED, TOUCHPAD -> null
            CONVERSATION_LIMIT -> Sentence.LONG_WHILE
            AUDIO_INTERRUPTED -> Sentence.ANOTHER_APP
            LINK_LOST -> Sentence.OUT_OF_RANGE
            RECOGNIZER_STOPPED -> Sentence.TAP_TALK_AGAIN
        }

    /** The enum holds the resource key, not the text. */
    enum class Sentence(val key: String) {
        LONG_WHILE("voice_end_long_while"),
        ANOTHER_APP("voice_end_another_app"),
        OUT_OF_RANGE("voice_end_out_of_range"),
        TAP_TALK_AGAIN("voice_end_tap_talk_again"),
    }

    companion object {
        /**
         * Whether to show the notice for [end]. An audio interruption stays quiet while a call is
         * expected.
         */
        fun showsNotice(end: VoiceTurnEnd, callExpected: Boolean): Boolean =
            !callExpected || end != AUDIO_INTERRUPTED

        /**
         * Whether the "another app" sentence was shown and held, and the new state has no sentence.
         */
        fun interruptionIsOver(shown: Sentence?, was: Sentence?, now: Sentence?): Boolean {
            // Reads the sentence through the mapping above, so this check follows any change to
            // it.
            val interrupted = AUDIO_INTERRUPTED.sentence ?: return false
            // All three must hold: the sentence is on screen, the previous state had it, and the
            // new state has none.
            return shown == interrupted && was == interrupted && now == null
        }
    }
}
