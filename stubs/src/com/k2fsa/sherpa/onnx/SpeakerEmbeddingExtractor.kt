/*
 * Stand-in for sherpa-onnx's speaker-embedding extractor (com.k2fsa.sherpa.onnx), which no package
 * registry serves. It holds only what glass.relay.app.wake.SherpaVoiceEmbedding calls, and does the
 * work itself: 16-bit-scaled audio becomes log-mel filterbank frames (computed here, mean-normalised
 * over the clip) that the speaker model, an ONNX graph, turns into an embedding on ONNX Runtime.
 */
package com.k2fsa.sherpa.onnx

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.nio.FloatBuffer

/** Which speaker model to load, and how to run it. */
data class SpeakerEmbeddingExtractorConfig(
    val model: String,
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
)

/** One speaker model, loaded once; each clip goes through its own [OnlineStream]. */
class SpeakerEmbeddingExtractor(config: SpeakerEmbeddingExtractorConfig) {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession = env.createSession(
        config.model,
        OrtSession.SessionOptions().apply { setIntraOpNumThreads(maxOf(1, config.numThreads)) },
    )
    private val input: String = session.inputNames.first()

    /** The model's own sample rate, when it says; 16 kHz otherwise. */
    private val rate: Int = runCatching { session.metadata.customMetadata["sample_rate"]?.toInt() }.getOrNull() ?: 16_000

    /** Mel bins per frame: the last dimension of the model's input, 80 when it is not fixed. */
    private val bins: Int = ((session.inputInfo[input]?.info as? TensorInfo)?.shape?.lastOrNull() ?: -1L)
        .takeIf { it > 0 }?.toInt() ?: 80

    fun createStream(): OnlineStream = OnlineStream()

    /** The embedding of everything [stream] was given; empty when the clip is shorter than one frame. */
    fun compute(stream: OnlineStream): FloatArray {
        val samples = stream.samples(rate)
        val frames = Fbank(rate, bins).frames(samples)
        if (frames.isEmpty()) return FloatArray(0)
        // Mean normalisation over the clip takes out the channel, and with it any scale of the input.
        for (b in 0 until bins) {
            val mean = frames.sumOf { it[b].toDouble() } / frames.size
            frames.forEach { it[b] = (it[b] - mean).toFloat() }
        }
        val flat = FloatArray(frames.size * bins)
        frames.forEachIndexed { t, frame -> frame.copyInto(flat, t * bins) }
        val shape = longArrayOf(1, frames.size.toLong(), bins.toLong())
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(flat), shape).use { tensor ->
            session.run(mapOf(input to tensor)).use { out ->
                val buffer = (out[0] as OnnxTensor).floatBuffer
                FloatArray(buffer.remaining()).also(buffer::get)
            }
        }
    }

    fun release() = session.close()
}

/** The audio of one clip, as it is handed in. */
class OnlineStream {
    private val parts = ArrayList<FloatArray>()
    private var sampleRate = 0
    private var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        check(!finished) { "the stream was finished" }
        require(sampleRate > 0) { "no sample rate" }
        check(this.sampleRate == 0 || this.sampleRate == sampleRate) { "the sample rate changed mid-stream" }
        this.sampleRate = sampleRate
        parts += samples.copyOf()
    }

    fun inputFinished() {
        finished = true
    }

    fun release() {
        parts.clear()
    }

    /** Everything given, at [rate], scaled to the 16-bit range. */
    internal fun samples(rate: Int): FloatArray {
        val all = FloatArray(parts.sumOf { it.size })
        var at = 0
        parts.forEach { it.copyInto(all, at); at += it.size }
        for (i in all.indices) all[i] *= 32768f
        if (sampleRate == 0 || sampleRate == rate || all.isEmpty()) return all
        // Linear interpolation to the model's rate.
        val out = FloatArray((all.size.toLong() * rate / sampleRate).toInt())
        val step = sampleRate.toDouble() / rate
        for (i in out.indices) {
            val x = i * step
            val j = x.toInt().coerceAtMost(all.size - 1)
            val k = (j + 1).coerceAtMost(all.size - 1)
            out[i] = (all[j] + (all[k] - all[j]) * (x - j)).toFloat()
        }
        return out
    }
}

/**
 * Log-mel filterbank frames: 25 ms frames every 10 ms, the DC taken out, pre-emphasis 0.97, a
 * Povey window, power spectrum, then [bins] triangular mel filters from 20 Hz to half the rate.
 */
internal class Fbank(private val rate: Int, private val bins: Int) {
    private val length = rate * 25 / 1000
    private val shift = rate * 10 / 1000
    private val fft = Integer.highestOneBit(length - 1) shl 1
    private val window = FloatArray(length) {
        Math.pow(0.5 - 0.5 * Math.cos(2 * Math.PI * it / (length - 1)), 0.85).toFloat()
    }
    private val filters: Array<FloatArray> = melFilters()

    fun frames(samples: FloatArray): List<FloatArray> {
        if (samples.size < length) return emptyList()
        val count = 1 + (samples.size - length) / shift
        val re = DoubleArray(fft)
        val im = DoubleArray(fft)
        return List(count) { f ->
            val start = f * shift
            var mean = 0.0
            for (i in 0 until length) mean += samples[start + i]
            mean /= length
            re.fill(0.0); im.fill(0.0)
            var previous = samples[start] - mean
            for (i in 0 until length) {
                val x = samples[start + i] - mean
                re[i] = (x - 0.97 * previous) * window[i]
                previous = x
            }
            transform(re, im)
            val out = FloatArray(bins)
            for (b in 0 until bins) {
                var energy = 0.0
                val weights = filters[b]
                for (k in weights.indices) {
                    val w = weights[k]
                    if (w != 0f) energy += w * (re[k] * re[k] + im[k] * im[k])
                }
                out[b] = Math.log(maxOf(energy, 1.1920929e-7)).toFloat()
            }
            out
        }
    }

    private fun melFilters(): Array<FloatArray> {
        fun mel(hz: Double) = 1127.0 * Math.log(1.0 + hz / 700.0)
        val low = mel(20.0)
        val high = mel(rate / 2.0)
        val delta = (high - low) / (bins + 1)
        val half = fft / 2 + 1
        return Array(bins) { b ->
            val left = low + b * delta
            val centre = left + delta
            val right = centre + delta
            FloatArray(half) { k ->
                val m = mel(k.toDouble() * rate / fft)
                when {
                    m <= left || m >= right -> 0f
                    m <= centre -> ((m - left) / (centre - left)).toFloat()
                    else -> ((right - m) / (right - centre)).toFloat()
                }
            }
        }
    }

    /** In-place radix-2 FFT. */
    private fun transform(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var size = 2
        while (size <= n) {
            val angle = -2 * Math.PI / size
            for (start in 0 until n step size) {
                for (k in 0 until size / 2) {
                    val cos = Math.cos(angle * k)
                    val sin = Math.sin(angle * k)
                    val a = start + k
                    val b = a + size / 2
                    val tr = re[b] * cos - im[b] * sin
                    val ti = re[b] * sin + im[b] * cos
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
            }
            size = size shl 1
        }
    }
}
