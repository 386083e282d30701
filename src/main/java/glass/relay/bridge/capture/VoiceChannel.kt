package glass.relay.bridge.capture

/**
 * Opens/closes the glasses' microphone uplink and carries Opus voice frames.
 */
interface VoiceChannel {
    /** Start the glasses' outbound (microphone) audio stream. */
    suspend fun openMicUplink()

    /** Stop the outbound audio stream. */
    suspend fun closeMicUplink()

    /** Send one raw Opus frame. */
    suspend fun sendAudio(opus: ByteArray)

    /** Set the speak mode. */
    suspend fun setSpeakMode(mode: Int)
}
