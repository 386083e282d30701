package glass.relay.app.day

import android.media.MediaCodec
import android.media.MediaFormat
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.day.OpusEncoding
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Opus from the phone's own encoder (MediaCodec, Android 10 and later): 16 kHz mono PCM in, one
 * Opus packet per encoded frame out, for the day archive's Ogg files.
 */
class MediaCodecOpusEncoder private constructor(
    private val codec: MediaCodec,
    override val preSkip48k: Int,
) : OpusEncoding {

    private val info = MediaCodec.BufferInfo()

    /** Samples queued so far: the clock the input is stamped with. */
    private var queued = 0L
    private var ended = false

    override fun encode(pcm: ShortArray): List<ByteArray> {
        if (ended || pcm.isEmpty()) return emptyList()
        val out = ArrayList<ByteArray>()
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(pcm)
        var at = 0
        val total = pcm.size * 2
        var waits = 0
        while (at < total) {
            val index = codec.dequeueInputBuffer(WAIT_US)
            if (index < 0) {
                // The codec is full: take what it made, then offer the rest again.
                drain(out, untilEnd = false)
                if (++waits > MAX_WAITS) {
                    Diag.w(TAG, "the Opus encoder took no input; ${(total - at) / 2} samples dropped")
                    break
                }
                continue
            }
            val input = codec.getInputBuffer(index) ?: break
            input.clear()
            val n = minOf(input.remaining() and 1.inv(), total - at)
            input.put(bytes.array(), at, n)
            codec.queueInputBuffer(index, 0, n, queued * 1_000_000L / RATE, 0)
            queued += n / 2
            at += n
        }
        drain(out, untilEnd = false)
        return out
    }

    override fun finish(): List<ByteArray> {
        if (ended) return emptyList()
        ended = true
        val out = ArrayList<ByteArray>()
        var waits = 0
        while (true) {
            val index = codec.dequeueInputBuffer(WAIT_US)
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, queued * 1_000_000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                break
            }
            drain(out, untilEnd = false)
            if (++waits > MAX_WAITS) return out
        }
        drain(out, untilEnd = true)
        return out
    }

    override fun release() {
        runCatching { codec.stop() }
        codec.release()
    }

    /** Moves finished packets into [out]; with [untilEnd], waits (a while) for the end of the stream. */
    private fun drain(out: MutableList<ByteArray>, untilEnd: Boolean) {
        var waits = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, if (untilEnd) WAIT_US else 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!untilEnd || ++waits > MAX_WAITS) return
                }
                index < 0 -> Unit // a new output format: nothing to take
                else -> {
                    val buffer = codec.getOutputBuffer(index)
                    // The codec's own headers are not packets; the Ogg writer makes its own.
                    if (buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        out += ByteArray(info.size).also { buffer.get(it) }
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    companion object {
        private const val TAG = "RelayArchive"
        private const val RATE = 16_000
        private const val BIT_RATE = 24_000
        private const val WAIT_US = 10_000L
        private const val MAX_WAITS = 50

        /** The Opus encoder's usual lookahead at 48 kHz, for a codec that does not report its own. */
        private const val DEFAULT_PRE_SKIP = 312

        /** A started encoder, or null when this phone has none. */
        fun make(): MediaCodecOpusEncoder? {
            val codec = try {
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            } catch (e: Exception) {
                Diag.w(TAG, "no Opus encoder: ${e.javaClass.simpleName}")
                return null
            }
            return try {
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, 1).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                MediaCodecOpusEncoder(codec, preSkip(codec))
            } catch (e: Exception) {
                Diag.w(TAG, "the Opus encoder would not start: ${e.javaClass.simpleName}")
                codec.release()
                null
            }
        }

        /** The codec's delay (csd-1, in nanoseconds) as 48 kHz samples, when it reports one. */
        private fun preSkip(codec: MediaCodec): Int = runCatching {
            val delay = codec.outputFormat.getByteBuffer("csd-1") ?: return@runCatching null
            val ns = delay.duplicate().order(ByteOrder.LITTLE_ENDIAN).getLong(0)
            (ns * 48_000L / 1_000_000_000L).toInt().takeIf { it in 0..65_535 }
        }.getOrNull() ?: DEFAULT_PRE_SKIP
    }
}
