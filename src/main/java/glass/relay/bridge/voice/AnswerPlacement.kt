package glass.relay.bridge.voice

/**
 * Where this answer should play. It goes to the loudspeaker only when the glasses carry the
 * microphone, the route is the speaker (or [of]'s onSpeaker says so), and the loudspeaker
 * option is on; otherwise it stays on the call.
 */
enum class AnswerPlacement {
    /** Plays back through the call. */
    Call,

    /** Plays through the loudspeaker. */
    Loudspeaker,
    ;

    companion object {
        /**
         * All three conditions must hold. onSpeaker stands in only for the speaker route, never
         * for the glasses or the option.
         */
        fun of(route: VoiceRoute, accepting: MicrophoneAccepted, loudspeaker: Boolean, onSpeaker: Boolean = false): AnswerPlacement =
            if (accepting == MicrophoneAccepted.Glasses && (route == VoiceRoute.Speaker || onSpeaker) && loudspeaker) Loudspeaker else Call
    }
}
