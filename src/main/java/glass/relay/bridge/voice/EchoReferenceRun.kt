package glass.relay.bridge.voice

/**
 * Places consecutive playback blocks on one host timeline, starting a new run after a rate change
 * or an idle gap longer than [idleSeconds].
 */
class EchoReferenceRun(private val idleSeconds: Double = IDLE_SECONDS) {
    private var rate = 0
    private var start = 0.0
    private var frames = 0L
    private var epoch = 0L

    data class Placement(val hostTime: Double, val sampleTime: Long, val newRun: Boolean)

    fun place(count: Int, rate: Int, now: Double): Placement {
        /**
         * The idle gap is measured from where the current run would end, so blocks that arrive on
         * time never start a new run.
         */
        val newRun = rate != this.rate || rate <= 0 ||
            (now - (start + frames.toDouble() / rate)) > idleSeconds
        if (newRun) {
            this.rate = rate
            this.start = now
            this.frames = 0L
            // 2^40 samples would last about 265 days even at 48000 Hz.
            epoch += EPOCH_STEP
        }
        /**
         * The placement belongs to the block's first sample, because the frame count is advanced
         * only after it.
         */
        val placement = Placement(start + (if (rate > 0) frames.toDouble() / rate else 0.0),
            epoch + frames, newRun)
        frames += count
        return placement
    }

    companion object {
        const val IDLE_SECONDS = 0.25
        /** Offset added per run, keeping the sample times of different runs apart. */
        const val EPOCH_STEP = 1L shl 40
    }
}
