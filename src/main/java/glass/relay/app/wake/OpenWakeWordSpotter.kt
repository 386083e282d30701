/*
 * Detects one trained wake phrase by chaining three ONNX graphs. Audio windows from the audio ring
 * go to the mel graph, the rescaled spectrogram goes to the shared embedding graph, and the
 * rolling set of embeddings goes to the phrase's head, whose first value is the confidence. One
 * lock guards both rings and the peak score. A hit clears both rings, so the next detection builds
 * on fresh audio only. build checks the files on disk before loading any graph.
 */
package glass.relay.app.wake

import ai.onnxruntime.OrtEnvironment

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.wake.WakeAudioRing
import glass.relay.bridge.wake.WakeEmbeddingRing
import glass.relay.bridge.wake.WakeModels
import glass.relay.bridge.wake.WakeTrainedPhrase
import glass.relay.bridge.wake.WakeWordSpotting

import java.io.File

// openWakeWord's pipeline: melspectrogram, shared embedding, then the
// phrase's own head scored against its threshold.
internal class OpenWakeWordSpotter private constructor(
    private val phrase: WakeTrainedPhrase,
    private val mel: OnnxGraph,
    private val embedding: OnnxGraph,
    private val head: OnnxGraph,
) : WakeWordSpotting {
    private val lock = Any()

    private val audio = WakeAudioRing()

    private val embeddings = WakeEmbeddingRing()

    /**
     * Highest confidence since the last takePeakScore. reset leaves it alone.
     */
    private var peak = 0f

    override fun process(samples: ShortArray): Boolean = synchronized(lock) {
        if (samples.isEmpty()) {
            return@synchronized false
        }
        // Windows are scored in order, and the first one at or above the threshold ends the call,
        // so later windows from the same chunk are not scored.
        for (window in audio.stepWindows(samples)) {
            // A refused graph discards the phrase rather than scoring it blind.
            val confidence = score(window) ?: return@synchronized false
            if (confidence > peak) {
                peak = confidence
            }
            if (confidence >= phrase.threshold) {
                audio.clear()
                embeddings.clear()
                return@synchronized true
            }
        }
        false
    }

    override fun reset() = synchronized(lock) {
        audio.clear()
        embeddings.clear()
    }

    override fun takePeakScore(): Float? = synchronized(lock) {
        // Reports the peak and zeroes it, so each call covers only the windows since the previous
        // call.
        peak.also { peak = 0f }
    }

    override fun close() = synchronized(lock) {
        mel.close()
        embedding.close()
        head.close()
    }

    private fun score(window: FloatArray): Float? {
        val spectrogram = mel.run(window, longArrayOf(1, window.size.toLong()))
            ?: return null
        // 76 frames of 32 mel bins.
        if (spectrogram.size != 2432) return null

        // The scaling the embedding model expects of the spectrogram.
        for (index in spectrogram.indices) {
            // For example, a value of -20 becomes 0 and 0 becomes 2.
            spectrogram[index] = spectrogram[index] / 10f + 2f
        }

        // Over the full spectrogram every time.
        val features = embedding.run(
            spectrogram,
            longArrayOf(1, 76, 32, 1),
        ) ?: return null
        // A false from push is handled like a refused graph, and process returns false for the
        // whole chunk.
        if (!embeddings.push(features)) {
            return null
        }
        // Until the ring is primed, each window scores 0, which stays below any positive
        // threshold.
        if (!embeddings.isPrimed) {
            return 0f
        }

        // 16 embeddings of 96 values each.
        return head.run(
            embeddings.tensor,
            longArrayOf(1, 16, 96),
        )?.firstOrNull()
    }

    companion object {
        /**
         * Build the spotter for [phrase]. Null when its files are not on disk or
         * when ONNX Runtime will not host them.
         */
        fun build(directory: File, phrase: WakeTrainedPhrase): OpenWakeWordSpotter? {
            // Checked first, so a missing file costs no model loads.
            if (!WakeModels.isInstalled(directory, phrase)) {
                Diag.w(TAG, "RelayWake: ${phrase.id} is not installed")
                return null
            }
            return try {
                val env = OrtEnvironment.getEnvironment()
                OpenWakeWordSpotter(
                    phrase = phrase,
                    mel = OnnxGraph(env, File(directory, WakeModels.MEL.name)),
                    embedding = OnnxGraph(env, File(directory, WakeModels.EMBEDDING.name)),
                    head = OnnxGraph(env, File(directory, phrase.headFile)),
                ).also {
                    Diag.i(TAG, "RelayWake: engine=${phrase.id} threshold=${phrase.threshold}")
                }
            } catch (e: Throwable) {
                Diag.e(TAG, "RelayWake: trained spotter refused to build for ${phrase.id}", e)
                null
            }
        }
    }
}

private const val TAG = "RelayWake"
