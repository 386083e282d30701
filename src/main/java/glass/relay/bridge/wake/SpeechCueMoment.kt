package glass.relay.bridge.wake

/**
 * Decides whether [SpeechCue] should play for a given moment.
 *
 * Silent mode, an open phone call or speech that is already audible suppress
 * the cue. Otherwise an explicit [Moment.announcement] decides; without one the
 * cue plays only when no conversation is open, no closing words are pending and
 * nothing was just asked.
 */
object SpeechCueMoment {

    data class Moment(
        /** When set, decides the outcome directly; null leaves it to the other flags. */
        val announcement: Boolean? = null,

        /** A conversation is currently open. */
        val conversationOpen: Boolean = false,

        /** Closing words are being delivered. */
        val closingWords: Boolean = false,

        /** A question was just asked. */
        val justAsked: Boolean = false,

        /** The speech is already audible to the listener. */
        val alreadyAudible: Boolean = false,

        /** Silent mode is on. */
        val silent: Boolean = false,

        /** A phone call is open. */
        val phoneCall: Boolean = false,
    )

    /** Whether this moment gets a cue. */
    fun plays(m: Moment): Boolean = when {
        /**
         * Silent mode, a phone call and audible speech are checked first, so they suppress the cue
         * even when an announcement asks for it.
         */
        m.silent -> false

        m.phoneCall -> false

        m.alreadyAudible -> false

        /**
         * An explicit announcement, true or false, overrides the conversation, closing-words and
         * just-asked flags.
         */
        m.announcement != null -> m.announcement

        else -> !m.conversationOpen && !m.closingWords && !m.justAsked
    }
}
