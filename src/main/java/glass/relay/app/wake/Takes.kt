/*
 * Gathers a take's chunks under a lock and publishes the RMS level of the latest one. take joins
 * all chunks into one array, then empties the list and zeroes the level.
 */
package glass.relay.app.wake

import kotlinx.coroutines.flow.MutableStateFlow

// Every buffer of a take, kept whole, and the level of the latest one.
internal class Takes {
    private val lock = Any()

    private val chunks = mutableListOf<ShortArray>()

    val level = MutableStateFlow(0f)

    fun keep(samples: ShortArray) {
        synchronized(lock) { chunks += samples }
        // Set outside the lock, as a StateFlow value can be written from any thread.
        level.value = bar(samples)
    }

    fun take(): ShortArray = synchronized(lock) {
        val took = ShortArray(chunks.sumOf { it.size })
        var at = 0
        for (chunk in chunks) {
            System.arraycopy(chunk, 0, took, at, chunk.size)
            at += chunk.size
        }
        chunks.clear()
        level.value = 0f
        took
    }

    // RMS level of the buffer, 0..1.
    private fun bar(samples: ShortArray): Float {
        if (samples.isEmpty()) return 0f
        var sum = 0.0
        for (s in samples) {
            val v = s / 32768.0
            sum += v * v
        }
        // For example, samples all at 16384 give 0.5, and 32767 gives just under 1. Only -32768
        // reaches 1.
        return kotlin.math.sqrt(sum / samples.size).toFloat()
    }
}
