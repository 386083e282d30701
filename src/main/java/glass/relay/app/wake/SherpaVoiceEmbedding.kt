package glass.relay.app.wake

import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.wake.VoiceEmbedding
import glass.relay.bridge.wake.WakeModels

import java.io.File

// The vendor extractor, adapted in both senses that matter: its float samples
// in, its release after every stream.
class SherpaVoiceEmbedding private constructor(
    private val extractor: SpeakerEmbeddingExtractor,
) : VoiceEmbedding {
    // One stream at a time on the extractor.
    private val lock = Any()

    /**
     * Fixed identifier of the speaker model this class loads.
     */
    override val modelID = "3dspeaker-eres2net-en-voxceleb-16k"

    override fun embed(samples: ShortArray): FloatArray? {
        // Empty input returns null without creating a stream.
        if (samples.isEmpty()) return null
        synchronized(lock) {
            val stream = extractor.createStream()
            return try {
                // The rate matches the 16 kHz the recorders capture.
                stream.acceptWaveform(floats(samples), 16000)
                stream.inputFinished()
                val embedding = extractor.compute(stream)
                // An empty vector is reported as no embedding.
                embedding.takeIf { it.isNotEmpty() }
            } finally {
                // Released whether compute returns or throws.
                stream.release()
            }
        }
    }

    companion object {
        private const val TAG = "RelayVoiceprint"

        /**
         * Null when the model file is not on disk or will not load.
         */
        fun create(directory: File): SherpaVoiceEmbedding? {
            // Checked before the native extractor is built.
            if (!WakeModels.hasVoiceprintModel(directory)) return null
            return try {
                SherpaVoiceEmbedding(
                    SpeakerEmbeddingExtractor(
                        config = SpeakerEmbeddingExtractorConfig(
                            model = File(directory, WakeModels.VOICEPRINT.name).path,
                            numThreads = 1,
                            debug = false,
                            provider = "cpu",
                        ),
                    ),
                )
            } catch (e: Throwable) {
                Diag.e(TAG, "RelayVoiceprint: the speaker model did not load: ${e.javaClass.simpleName}")
                null
            }
        }

        // 16-bit samples scaled to [-1, 1).
        fun floats(samples: ShortArray): FloatArray =
            FloatArray(samples.size) { samples[it] / 32768f }
    }
}
