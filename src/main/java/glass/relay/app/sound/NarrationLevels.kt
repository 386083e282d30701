package glass.relay.app.sound

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * A recorded line read down to the loudness of its words: one level per [WINDOW_MS] of audio,
 * measured in decibels full scale, so the frequency card can flare as the actual sound does.
 *
 * The clip is decoded here with [MediaCodec], and the first channel of its PCM is reduced to a
 * level per window. Decoding can fail; the null answer just means the card does not flare.
 */
internal object NarrationLevels {

    /** Milliseconds of audio behind each level. */
    const val WINDOW_MS = 50

    /**
     * One daemon thread, so decodes run one at a time in submission order and never keep the
     * process alive.
     */
    private val worker = Executors.newSingleThreadExecutor(
        ThreadFactory { task -> Thread(task, "relay-narration-levels").apply { isDaemon = true } },
    )

    /**
     * The line's levels, read on the decoder worker and handed to [done]. Null when the clip has
     * no audio track or cannot be decoded.
     * [done] is called from the worker thread; hop to the main thread yourself if you touch UI.
     */
    fun decode(context: Context, asset: String, done: (FloatArray?) -> Unit) {
        worker.execute {
            val levels = try {
                read(context, asset)
            } catch (t: Throwable) {
                null
            }
            done(levels)
        }
    }

    /** The level a player is under `positionMs`; null past the end of the line. */
    fun at(levels: FloatArray, positionMs: Int): Float? =
        levels.getOrNull(positionMs / WINDOW_MS)

    // --- The decode -------------------------------------------------------------------------

    private fun read(context: Context, asset: String): FloatArray? {
        val extractor = MediaExtractor()
        context.assets.openFd(asset).use { opened ->
            extractor.setDataSource(opened.fileDescriptor, opened.startOffset, opened.length)
        }
        try {
            // The first track whose MIME starts with "audio/" wins; with none, the answer is null.
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // The filter above already proved this track has a MIME string.
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            try {
                return decodeSamples(extractor, codec, format)
            } finally {
                codec.stop()
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }

    private fun decodeSamples(
        extractor: MediaExtractor,
        codec: MediaCodec,
        format: MediaFormat,
    ): FloatArray {
        var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        val levels = ArrayList<Float>()
        var sum = 0.0
        var counted = 0
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false

        while (!outputDone) {
            if (!inputDone) {
                // 10_000 µs is 10 ms, short enough that the loop keeps alternating between feeding
                // and draining.
                val slot = codec.dequeueInputBuffer(10_000)
                if (slot >= 0) {
                    val buffer = codec.getInputBuffer(slot)!!
                    val bytes = extractor.readSampleData(buffer, 0)
                    // A negative count means the extractor is out of samples; an empty
                    // END_OF_STREAM buffer lets the codec flush what it holds.
                    if (bytes < 0) {
                        codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(slot, 0, bytes, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            when (val slot = codec.dequeueOutputBuffer(info, 10_000)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Later buffers are cut by the decoder's actual output rate and channel count,
                    // not the container's.
                    sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                }
                MediaCodec.INFO_TRY_AGAIN_LATER -> {}
                else -> if (slot >= 0) {
                    val buffer = codec.getOutputBuffer(slot)!!.order(ByteOrder.LITTLE_ENDIAN)
                    val shorts = buffer.asShortBuffer()
                    // Only the first channel of each frame is measured, and windows are cut over
                    // frames, so the window size does not depend on the channel count.
                    val windowFrames = maxOf(1, sampleRate * WINDOW_MS / 1000)
                    var index = 0
                    // For stereo, index runs 0, 2, 4…, reading the first channel of each
                    // interleaved frame.
                    while (index < shorts.remaining()) {
                        // 16-bit samples over 32768 land in -1.0..<1.0.
                        val left = shorts.get(index) / 32768.0
                        sum += left * left
                        // sum and counted carry across output buffers, so a window can span two of
                        // them.
                        if (++counted == windowFrames) {
                            levels.add(decibels(sum / counted))
                            sum = 0.0
                            counted = 0
                        }
                        // The floor of 1 keeps a zero channel count from looping forever.
                        index += maxOf(1, channels)
                    }
                    codec.releaseOutputBuffer(slot, false)
                    // End of stream is checked after the samples are counted, so the last buffer's
                    // audio is kept.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
        }
        // A partial final window still happened; leaving it out would cut the last fraction of a
        // syllable off the end of every line.
        if (counted > 0) levels.add(decibels(sum / counted))
        // A 3.02 s clip gives 60 full windows plus one partial, 61 levels.
        return levels.toFloatArray()
    }

    /** Mean square → dBFS, floored at -160 rather than `-inf`. */
    private fun decibels(meanSquare: Double): Float {
        if (meanSquare <= 0) return -160f
        // A mean square of 0.25 is an RMS of 0.5, about -6.02 dBFS.
        return (20 * log10(sqrt(meanSquare))).toFloat()
    }
}
