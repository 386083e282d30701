package glass.relay.bridge.voice

/**
 * Whether the user may speak, and what to show when not.
 */
enum class VoiceDoor {

    /** Start listening. */
    Open,

    /** Ask for the microphone. */
    AskMicrophone,

    /** The microphone has been denied. */
    MicrophoneOff,

    /** Ask for consent. */
    AskConsent,

    /** Go back to the call that owns the turn. */
    ReturnToVoice,

    /** Stop the open turn. */
    Stop;

    enum class Microphone { Granted, Denied, Undetermined }

    companion object {
        /**
         * Which door to show. A turn owned by the voice comes first, then an open
         * turn, then missing consent, then the microphone's state.
         */
        fun of(
            voiceOwnsTurn: Boolean,
            consent: Boolean,
            microphone: Microphone,
            turnOpen: Boolean = false,
        ): VoiceDoor = when {
            voiceOwnsTurn -> ReturnToVoice
            // An open turn shows Stop even without consent or a granted microphone, so it can
            // still be ended. Only a turn owned by the voice comes before it.
            turnOpen -> Stop
            !consent -> AskConsent
            else -> when (microphone) {
                Microphone.Granted -> Open
                Microphone.Undetermined -> AskMicrophone
                Microphone.Denied -> MicrophoneOff
            }
        }
    }
}
