package glass.relay.bridge.capture

import android.media.MediaCodec
import android.media.MediaFormat
import glass.relay.bridge.voice.EchoDownsampler
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes Opus frames to 16-bit little-endian mono PCM at [sampleRateHz], through the platform's
 * own decoder (MediaCodec, "audio/opus"). Where the platform offers none, every frame yields null.
 *
 * One decoder serves one stream: [reset] lets it go before the next, [close] for good. The codec is
 * made on the first frame after either.
 */
class OpusDecoder(
    override val sampleRateHz: Int = 16_000,
) : AudioDecoding {

    override val channelCount: Int = 1

    private var codec: MediaCodec? = null
    /** The platform has no Opus decoder; there is no point asking again. */
    private var unavailable = false
    private var closed = false
    private var frames = 0L

    /** What the decoder hands out; Android's decodes to 48 kHz whatever the stream was. */
    private var outRate = DECODED_RATE
    private var outChannels = 1
    private var down: EchoDownsampler? = null
    private val info = MediaCodec.BufferInfo()

    /** The frame as PCM; null for a frame that is not Opus, or that gave no samples yet. */
    @Synchronized
    override fun toPcm16(frame: AudioFrame): ByteArray? {
        if (frame.format != OPUS || frame.data.isEmpty()) return null
        val codec = codec() ?: return null
        return try {
            val index = codec.dequeueInputBuffer(WAIT_US)
            // No room: the frame is dropped rather than holding up the stream.
            if (index < 0) return null
            val input = codec.getInputBuffer(index) ?: return null
            input.clear()
            input.put(frame.data)
            codec.queueInputBuffer(index, 0, frame.data.size, frames++ * FRAME_US, 0)
            drain(codec)
        } catch (e: Exception) {
            // A codec in an error state is let go; the next frame makes a fresh one.
            release()
            null
        }
    }

    /** Lets the decoder go, so the next stream starts from a clean one. */
    @Synchronized
    fun reset() = release()

    @Synchronized
    fun close() {
        closed = true
        release()
    }

    private fun codec(): MediaCodec? {
        if (closed || unavailable) return null
        codec?.let { return it }
        return try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, sampleRateHz, 1).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(opusHead()))
                setByteBuffer("csd-1", nanos(0L))
                setByteBuffer("csd-2", nanos(SEEK_PREROLL_NS))
            }
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).also {
                try {
                    it.configure(format, null, null, 0)
                    it.start()
                } catch (e: Throwable) {
                    runCatching { it.release() }
                    throw e
                }
                codec = it
            }
        } catch (e: Throwable) {
            unavailable = true
            null
        }
    }

    /** Takes every sample the decoder has ready, waiting a little for the first. */
    private fun drain(codec: MediaCodec): ByteArray? {
        val out = ByteArrayOutputStream()
        var wait = WAIT_US
        while (true) {
            val index = codec.dequeueOutputBuffer(info, wait)
            wait = 0
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.outputFormat
                    outRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    outChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                    down = null
                }
                index >= 0 -> {
                    val buffer = codec.getOutputBuffer(index)
                    if (buffer != null && info.size > 0) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val samples = ShortArray(info.size / 2)
                        buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
                        out.write(toOutput(samples))
                    }
                    codec.releaseOutputBuffer(index, false)
                }
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> break
            }
        }
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }

    /** Mono at [sampleRateHz]: channels averaged, then the rate brought down. */
    private fun toOutput(samples: ShortArray): ByteArray {
        val count = samples.size / outChannels
        val mono = FloatArray(count) { i ->
            var sum = 0f
            for (c in 0 until outChannels) sum += samples[i * outChannels + c]
            sum / outChannels
        }
        val resampled = if (outRate == sampleRateHz) mono else {
            val d = down ?: EchoDownsampler(outRate.toDouble(), sampleRateHz.toDouble()).also { down = it }
            d.process(mono).second
        }
        val bytes = ByteBuffer.allocate(resampled.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in resampled) bytes.putShort(s.coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort())
        return bytes.array()
    }

    private fun release() {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        down = null
        frames = 0
        outRate = DECODED_RATE
        outChannels = 1
    }

    /** The Opus identification header (RFC 7845) for one channel at [sampleRateHz], no pre-skip. */
    private fun opusHead(): ByteArray = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        .put("OpusHead".toByteArray(Charsets.US_ASCII))
        .put(1)                          // version
        .put(1)                          // channels
        .putShort(0)                     // pre-skip
        .putInt(sampleRateHz)            // input rate
        .putShort(0)                     // output gain
        .put(0)                          // channel mapping family
        .array()

    private fun nanos(value: Long): ByteBuffer =
        ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).also { it.flip() }

    private companion object {
        const val OPUS = "opus"
        const val DECODED_RATE = 48_000
        const val WAIT_US = 10_000L
        const val FRAME_US = 20_000L
        const val SEEK_PREROLL_NS = 80_000_000L
    }
}
