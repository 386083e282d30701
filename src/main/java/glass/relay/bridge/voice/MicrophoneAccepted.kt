package glass.relay.bridge.voice

/**
 * Which microphone sources a voice session accepts.
 */
enum class MicrophoneAccepted {
    /** Audio only from the glasses' microphone. */
    Glasses,

    /** Any microphone source other than [MicrophoneSource.None]. */
    ThisPhone,

    /** Any microphone source other than [MicrophoneSource.None] and the glasses. */
    PhoneItself;

    /** Does audio from [source] pass this policy? */
    fun accepts(source: MicrophoneSource): Boolean = when (this) {
        Glasses -> source.isGlasses
        // Wired, phone and glasses sources all pass here.
        ThisPhone -> source !is MicrophoneSource.None
        PhoneItself -> source !is MicrophoneSource.None && !source.isGlasses
    }

    /**
     * A missing or blank label gives ThisPhone whatever talkOnThisPhone says. Glasses is chosen
     * only when a label is stored and talk stays on the glasses.
     */
    companion object {
        /**
         * @param pairedGlasses the stored glasses label, or null/blank when none are paired.
         * @param talkOnThisPhone whether talking happens on this phone rather than the glasses.
         */
        fun forTalk(pairedGlasses: String?, talkOnThisPhone: Boolean = false): MicrophoneAccepted =
            if (pairedGlasses.isNullOrBlank()) ThisPhone
            else if (talkOnThisPhone) ThisPhone
            else Glasses
    }
}
