package glass.relay.app.glasses

import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.glasses.AIGlassesStill
import glass.relay.bridge.glasses.GlassesCamera
import glass.relay.bridge.glasses.GlassesMediaSource
import glass.relay.bridge.glasses.SharedGlassesStream
import kotlinx.coroutines.flow.StateFlow

/** A pair of AI glasses as the app sees them: their status, and an optional
 *  camera, media importer and microphone. */
interface AIGlasses {
    /**
     * Apart from the properties, start and stop are the only members without a default, so every
     * brand must supply them.
     */
    fun start()
    fun stop()

    /** Whether [updateSoftware] is supported for these glasses. */
    fun canUpdateSoftware(): Boolean = false

    /** Installs [file] on the glasses, reporting progress through
     *  [onProgress]. Fails as not connected unless a brand overrides it. */
    fun updateSoftware(file: java.io.File, onProgress: (Int) -> Unit): Result<Unit> =
        Result.failure(AIGlassesStill.notConnected)

    /** Tries to reach the glasses within [timeoutMs]. Fails as not connected
     *  unless a brand overrides it. */
    suspend fun reach(timeoutMs: Long): Result<Unit> =
        Result.failure(AIGlassesStill.notConnected)

    /** The device's current volumes, or null when unknown. */
    fun volumes(): glass.relay.bridge.glasses.GlassesVolumes? = null

    /** Sets the volumes and returns the fault, if any. */
    fun setVolumes(wanted: glass.relay.bridge.glasses.GlassesVolumes): glass.relay.bridge.glasses.GlassesSoundFault? =
        glass.relay.bridge.glasses.GlassesSoundFault.NotConnected

    /** The pairs heard nearby during the next [seconds]. */
    suspend fun nearby(seconds: Int): List<glass.relay.bridge.glasses.HeardPair> = emptyList()

    /** The brand's own facts about the glasses. */
    fun facts(): glass.relay.app.glasses.GlassesFacts = glass.relay.app.glasses.GlassesFacts()

    /** The device's state as it stands now. */
    val status: StateFlow<AIGlassesStatus>
    /**
     * A pair without a microphone stream hands one whose start() refuses (see NoAIGlasses).
     */
    val mic: SharedGlassesStream
    /** Tells the glasses whether the app is in front. Does nothing by default. */
    fun inFront(front: Boolean) {}
    /**
     * A pair without a camera hands one that refuses; the importer is null when absent, so its
     * callers must handle null.
     */
    val camera: GlassesCamera
    val importer: GlassesMediaSource?
}
