package glass.relay.bridge.glasses

/**
 * Sets glasses volumes through the given connection check, read and write hooks.
 */
class GlassesSounds(
    private val connected: () -> Boolean,
    private val read: () -> GlassesVolumes?,
    private val write: (GlassesVolumes) -> GlassesSoundFault?,
) {
    /**
     * Writes the media volume on top of the volumes last shown.
     *
     * Nothing is written when the glasses are not connected or no volumes were shown.
     */
    fun setMedia(
        level: Int,
        shown: GlassesVolumes?,
    ): GlassesSoundFault? = if (connected() && shown != null) write(shown.withMedia(level)) else null

    /**
     * Turns the system sounds on or off, on top of the volumes the glasses report now.
     */
    fun setBeeps(on: Boolean): GlassesSoundFault? {
        // A disconnected pair is a fault here, while setMedia returns null.
        if (!connected()) return GlassesSoundFault.NotConnected
        // Without the current volumes there is nothing to write against.
        val current = read() ?: return GlassesSoundFault.DidNotSay
        // withSystemSounds gets the inverse of on, so on = true passes false.
        return write(current.withSystemSounds(!on))
    }
}
