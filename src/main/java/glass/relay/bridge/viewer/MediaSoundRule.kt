package glass.relay.bridge.viewer

/**
 * Decides when media sound may take the audio session.
 */
object MediaSoundRule {
    /**
     * The session may be taken only while no voice turn is open and the
     * wake word is not listening.
     */
    fun mayTakeSession(voiceTurnOpen: Boolean, wakeListening: Boolean): Boolean =
        !voiceTurnOpen && !wakeListening
}
