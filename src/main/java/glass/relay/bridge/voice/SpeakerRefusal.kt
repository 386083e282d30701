package glass.relay.bridge.voice

/** Why the speaker override was handed back. */
enum class SpeakerRefusal {
    /**
     * The speaker held but moved the microphone off hands-free.
     */
    CostTheMicrophone,
    /**
     * Forced MAX_ATTEMPTS times without holding.
     */
    WouldNotHold,
}
