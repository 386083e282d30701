package glass.relay.bridge.voice

/**
 * Why a voice call did not start.
 */
sealed class VoiceFault private constructor() {

    /** Voice is off, and [why]. */
    data class VoiceOff(val why: String) : VoiceFault()

    /** The microphone is not allowed. */
    data object MicrophoneOff : VoiceFault()

    /** Listening through [source], which is not the glasses' microphone. */
    data class NotTheGlasses(val source: MicrophoneSource) : VoiceFault()

    /** Listening failed. */
    data object CouldNotListen : VoiceFault()

    /** The call could not be opened. */
    data object CouldNotOpen : VoiceFault()

    /**
     * What to offer: Settings when the microphone is off, otherwise another try.
     */
    val action: VoiceAction
        get() = when (this) {
            is MicrophoneOff -> VoiceAction.OpenSettings
            else -> VoiceAction.TryAgain
        }
}
