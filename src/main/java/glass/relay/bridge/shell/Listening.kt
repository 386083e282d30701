package glass.relay.bridge.shell

import glass.relay.bridge.wake.AgentName

/**
 * Whether the glasses are listening right now, derived from the current state.
 */
sealed class Listening {
    /**
     * Muted is the only case that can be inactive.
     */
    abstract val active: Boolean

    /** An open Voice turn; [phone] is true when the phone is the microphone. */
    data class Voice(val phone: Boolean) : Listening() {
        override val active = true
    }

    /** Listening for the wake word, with the phrase to say. */
    data class Wake(val phrase: String) : Listening() {
        override val active = true
    }

    data object Recording : Listening() {
        override val active = true
    }

    /** The turn is open but muted; active while still recording. */
    data class Muted(override val active: Boolean) : Listening()

    companion object {
        /**
         * First match wins: a muted Voice turn, an open Voice turn, the wake word, then recording.
         */
        fun of(
            voiceTurnOpen: Boolean,
            muted: Boolean,
            phoneMicrophone: Boolean,
            wakeListening: Boolean,
            wakeName: String,
            recording: Boolean,
        ): Listening? = when {
            // Muted takes priority over the microphone source, so a muted turn carries no phone
            // flag.
            voiceTurnOpen && muted -> Muted(recording)
            voiceTurnOpen -> Voice(phoneMicrophone)
            wakeListening -> Wake(AgentName.suggestedPhrase(wakeName))
            // Reached only with no open Voice turn and no wake listening. Returns null when
            // nothing applies.
            recording -> Recording
            else -> null
        }
    }
}
