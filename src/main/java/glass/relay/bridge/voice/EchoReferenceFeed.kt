package glass.relay.bridge.voice

import kotlin.math.abs

/**
 * Mixes render input down to mono and resamples it to [EchoReference.RATE], keeping one
 * downsampler across continuous blocks and restarting it on a discontinuity.
 */
class EchoReferenceFeed(private val reference: EchoReference) {
    private var down: EchoDownsampler? = null
    private var inputRate = 0.0
    private var inputIndex = 0L
    private var mono = FloatArray(0)
    private var expectedSampleTime: Long? = null
    private var expectedHost: Double? = null

    var restarts = 0
        private set

    /** Consume planar float input directly, while retaining one scratch buffer between calls. */
    fun render(channels: List<FloatArray>, rate: Double, sampleTime: Long?, hostTime: Double) {
        val frames = channels.firstOrNull()?.size ?: return
        if (frames == 0 || rate <= 0.0) return

        // A supplied sample time decides continuity by exact match; host time within 2 ms is used
        // only when no sample time is given.
        val continuous = down != null && rate == inputRate
            && (sampleTime == null || expectedSampleTime == null || sampleTime == expectedSampleTime)
            && (sampleTime != null || expectedHost == null || !(abs(expectedHost!! - hostTime) > 0.002))
        if (!continuous) {
            // The first downsampler is not counted, so `restarts` only counts discontinuities.
            if (down != null) restarts++
            down = EchoDownsampler(rate, EchoReference.RATE.toDouble())
            inputRate = rate
            inputIndex = 0L
        }

        // The scratch buffer only grows, so `frames`, not `mono.size`, bounds what is processed.
        if (mono.size < frames) mono = FloatArray(frames)
        if (channels.size == 1) channels[0].copyInto(mono, 0, 0, frames)
        else {
            // A channel shorter than the first one adds nothing to the sum for missing frames but
            // is still counted in the divisor.
            val scale = 1f / channels.size
            for (i in 0 until frames) {
                var sum = 0f
                for (channel in channels) if (i < channel.size) sum += channel[i]
                mono[i] = sum * scale
            }
        }

        val start = inputIndex
        val block = checkNotNull(down).process(mono, frames)
        inputIndex += frames
        expectedSampleTime = sampleTime?.plus(frames)
        expectedHost = hostTime + frames / rate
        if (block.second.isEmpty()) return

        // Map the block's first output index back to its input position, relative to this call.
        val offset = (block.first.toDouble() * rate / EchoReference.RATE
            - start) / rate
        reference.append(block.second, hostTime + offset)
    }

    /** Convenience for one contiguous mono little-endian PCM16 block. */
    fun renderPcm16(
        pcm: ByteArray,
        offset: Int,
        length: Int,
        rate: Int,
        hostTime: Double,
        sampleTime: Long? = null,
    ) {
        // A trailing odd byte is ignored.
        val frames = length / 2
        if (frames <= 0) return
        val mono = FloatArray(frames) { i ->
            val byteIndex = offset + i * 2
            val low = pcm[byteIndex].toInt() and 0xff
            val high = pcm[byteIndex + 1].toInt() shl 8
            (high or low).toShort() / 32_768f
        }
        render(listOf(mono), rate.toDouble(), sampleTime, hostTime)
    }
}
