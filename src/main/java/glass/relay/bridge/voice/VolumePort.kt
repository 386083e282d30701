package glass.relay.bridge.voice

import glass.relay.bridge.glasses.GlassesVolumes

/**
 * The glasses' volume port.
 */
interface VolumePort {
    /** Reads the current volume state. */
    suspend fun getVolume(): GlassesVolumes
    /** Writes the given volume state. */
    suspend fun setVolume(info: GlassesVolumes)
}
