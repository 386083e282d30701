package glass.relay.bridge.voice

/**
 * Where a stretch of audio comes from.
 */
sealed class MicrophoneSource {
    /** The phone's own microphone. */
    data object Phone : MicrophoneSource()

    /** A wired microphone. */
    data class Wired(val name: String) : MicrophoneSource()

    /** No microphone. */
    data object None : MicrophoneSource()

    /** The paired glasses' microphone. */
    data class Glasses(val name: String) : MicrophoneSource()

    /**
     * Key of the user-facing correction for this source, or null for the glasses.
     */
    val correctionKey: String?
        get() = when (this) {
            /**
             * The when is exhaustive over the sealed class, so a new source will not compile until
             * it is given a key here.
             */
            None -> "mic_correction_none"
            Phone -> "mic_correction_phone"
            is Wired -> "mic_correction_wired"
            is Glasses -> null
        }

    /**
     * Matches a Glasses source of any name.
     */
    val isGlasses: Boolean get() = this is Glasses
}
