package glass.relay.bridge.voice

import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.SilentMode

/**
 * What the voice screen shows: the phase of the session, the captions, and the words
 * shown alongside them.
 *
 * The mic only runs in `Listening` and `Speaking`.
 *
 * Wire loss and silence are not phases: [offline] and [silent] are flags shown
 * alongside whichever phase holds.
 */
internal data class VoiceScreen(
    val phase: Phase,
    val heard: String? = null,
    val answer: String? = null,
    val offline: Boolean = false,
    val quiet: Boolean = false,
    val silent: Boolean = false,
) {
    companion object {
        /**
         * Everything an open session can say about itself, from what the session, the
         * turn and the capture each know.
         *
         * A fault outranks an opening.
         */
        fun of(
            session: VoiceScreenSession,
            turnOpen: Boolean,
            muted: Boolean,
            speaking: Boolean,
            linkOpen: Boolean = true,
            lines: List<ConversationLine>,
            quiet: Boolean = false,
            silent: Boolean = false,
        ): VoiceScreen {
            // A fault wins over everything, then opening (asked, or the turn not yet open); only
            // an open turn with no fault reaches the mic phases.
            val phase = session.fault?.let { Phase.Fault(it) }
                ?: if (session.opening || !turnOpen) Phase.Opening
                else when {
                    // Muted is checked before speaking, so a reply playing while muted shows Muted
                    // and micLive is false.
                    muted -> Phase.Muted
                    speaking -> Phase.Speaking
                    else -> Phase.Listening
                }

            // Captions are drawn relative to session.after, which is what was being read when the
            // turn was asked for.
            val (heard, answer) = VoiceCaption.of(lines, session.after)
            // Quiet is dropped under a fault; offline is kept even then, though the fault
            // headlines never read it.
            return VoiceScreen(
                phase = phase,
                heard = heard,
                answer = answer,
                offline = !linkOpen,
                quiet = quiet && session.fault == null,
                silent = silent,
            )
        }
    }

    sealed class Phase {
        /** Waiting on the desk. */
        data object Opening : Phase()

        /** The mic is live and the desk is listening. */
        data object Listening : Phase()

        /** The desk's reply is playing; the mic stays live. */
        data object Speaking : Phase()

        /** The mic is muted. */
        data object Muted : Phase()

        /** The session cannot continue, for [fault]. */
        data class Fault(val fault: VoiceFault) : Phase()
    }

    /** The status words the screen can show. */
    enum class Headline {
        Starting, Listening, Speaking, Muted, Reconnecting, OfflineSendsLater,
        MicrophoneOff, CouldNotOpen, CouldNotListen, VoiceOff, NotTheGlasses,
    }

    /**
     * Whether the microphone is open.
     *
     * Yes in `Listening` and `Speaking`.
     */
    val micLive: Boolean get() = phase == Phase.Listening || phase == Phase.Speaking

    /** Whether to show that messages went unheard; never during a fault. */
    val showsQuiet: Boolean
        get() = phase !is Phase.Fault && SilentMode.Unheard.shows(
            quiet = quiet,
            kept = false,
            aloud = true,
        )

    /** Whether the face should talk, rather than wait or signal. */
    val faceSpeaks: Boolean get() = phase == Phase.Speaking

    /** Whether the face should wait for the desk. */
    val faceWaits: Boolean get() = phase == Phase.Opening

    /**
     * Whether the mute control is worth drawing.
     *
     * Not while opening or after a fault.
     */
    val canMute: Boolean
        get() = phase == Phase.Listening || phase == Phase.Speaking || phase == Phase.Muted

    /** What the wearer is told, as words. */
    val headline: Headline get() = when (phase) {
        Phase.Opening ->
            Headline.Starting

        // The offline-and-quiet case must come before plain offline, or OfflineSendsLater could
        // never be reached.
        Phase.Listening, Phase.Speaking -> when {
            // An offline link overrides the listening and speaking words.
            offline && quiet -> Headline.OfflineSendsLater
            // Offline replaces both the listening and speaking words even though micLive stays
            // true in these phases.
            offline -> Headline.Reconnecting
            phase == Phase.Speaking -> Headline.Speaking
            else -> Headline.Listening
        }

        Phase.Muted ->
            Headline.Muted

        is Phase.Fault -> when (val fault = phase.fault) {
            // With no else branch, a new VoiceFault must be given a headline here before this
            // compiles.
            VoiceFault.MicrophoneOff -> Headline.MicrophoneOff
            VoiceFault.CouldNotOpen -> Headline.CouldNotOpen
            VoiceFault.CouldNotListen -> Headline.CouldNotListen
            is VoiceFault.VoiceOff -> Headline.VoiceOff
            is VoiceFault.NotTheGlasses -> Headline.NotTheGlasses
        }
    }
}
