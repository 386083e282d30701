package glass.relay.bridge.wake

import java.util.ArrayList

/**
 * The fixed-size audio windows the detector scores: the last 12640 samples, advanced 1280
 * samples (80 ms at 16 kHz) at a time.
 */
class WakeAudioRing {
    /**
     * 12640 samples is 790 ms at 16 kHz.
     */
    private val samples = FloatArray(12640)
    private var pending = FloatArray(5120)
    private var pendingCount = 0

    fun steps(pcm: ShortArray): Int = stepWindows(pcm).size

    /**
     * Fold [pcm] in and return a copy of the window after each full 1280-sample step. PCM past
     * the last full step stays buffered for the next call, so stepping one chunk at a time
     * yields the same windows as handing over the whole buffer at once.
     */
    fun stepWindows(pcm: ShortArray): List<FloatArray> {
        if (pendingCount + pcm.size > pending.size) {
            // Capacity at least doubles, so repeated small chunks do not copy the buffer on every
            // call.
            pending = pending.copyOf(maxOf(pending.size * 2, pendingCount + pcm.size))
        }
        for (s in pcm) {
            pending[pendingCount] = s / 32768f
            pendingCount += 1
        }
        val out = ArrayList<FloatArray>()
        var offset = 0
        while (pendingCount - offset >= 1280) {
            // Slide the window left by one step; the oldest 1280 samples fall off and the new step
            // fills the tail.
            System.arraycopy(samples, 1280, samples, 0, samples.size - 1280)
            System.arraycopy(pending, offset, samples, samples.size - 1280, 1280)
            offset += 1280
            out.add(samples.copyOf())
        }
        if (offset > 0) {
            // The remainder moves to the front. For example, 3000 pending samples give two steps
            // and leave 440 buffered.
            System.arraycopy(pending, offset, pending, 0, pendingCount - offset)
            pendingCount -= offset
        }
        return out
    }

    /** A copy of the window as it stands. */
    val window: FloatArray get() = samples.copyOf()

    fun clear() {
        // The window restarts from silence, and any pending partial step is discarded.
        java.util.Arrays.fill(samples, 0f)
        pendingCount = 0
    }
}
