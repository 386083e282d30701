/*
 * Stands in for the glasses when no SDK is present: the link stays at its default status, the mic
 * never starts, every photo fails and the importer's pull throws.
 */
package glass.relay.app.glasses

import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.glasses.AIGlassesStill
import glass.relay.bridge.glasses.GlassesCamera
import glass.relay.bridge.glasses.GlassesMediaSource
import glass.relay.bridge.glasses.GlassesMicStream
import glass.relay.bridge.glasses.SharedGlassesStream

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The fallback without a glasses SDK: no link, no mic, no camera, no import.
 */
class NoAIGlasses : AIGlasses {
    /**
     * Nothing keeps the mutable flow, so this status never changes from its default.
     */
    override val status: StateFlow<AIGlassesStatus> = MutableStateFlow(AIGlassesStatus())
    override val mic = SharedGlassesStream(
        object : GlassesMicStream {
            // Reports that the mic did not start; the sink is never called.
            override fun start(sink: (ShortArray) -> Unit) = false
            override fun stop() {}
            override fun connected() = false
        },
        { _, _ -> },
    )
    override val camera = object : GlassesCamera {
        // Fails as a Result with the not-connected error instead of throwing.
        override fun takePhoto() =
            Result.failure<Nothing>(AIGlassesStill.notConnected)
        override fun connected() = false
    }
    override val importer: GlassesMediaSource = NoGlassesImporter

    override fun start() {}
    override fun stop() {}
}
