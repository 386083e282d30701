package glass.relay.bridge.wake

import java.util.Locale

/**
 * The detection stage: pcm -> spotter -> onWake, plus session statistics. [nanos] and
 * [clock] are injected so the timing arithmetic is testable.
 */
class WakeWordListener(
    private val spotter: WakeWordSpotting,
    /** Millisecond clock for the refractory window and the statistics. */
    private val clock: () -> Long,
    private val onWake: () -> Unit,
    private val nanos: () -> Long = System::nanoTime,
) {
    private val lock = Any()
    private var startedAtMs = 0L
    private var lastReportMs = 0L
    private var packets = 0
    private var refused = 0
    private var spotNanos = 0L
    private var detections = 0
    private var quietUntilMs = 0L

    /** Reset the session statistics. */
    fun start() {
        synchronized(lock) {
            startedAtMs = clock()
            lastReportMs = startedAtMs
            packets = 0; refused = 0; detections = 0; spotNanos = 0L
        }
    }

    /** Little-endian PCM16 -> ShortArray, then [feed]. A zero-length or odd-length packet is refused. */
    fun feed(pcm: ByteArray) {
        if (pcm.isEmpty() || pcm.size % 2 != 0) {
            synchronized(lock) { refused += 1 }
            return
        }
        // Low byte masked, high byte sign-extended: bytes 0x34,0x12 give 0x1234; 0xFF,0xFF give
        // -1.
        val samples = ShortArray(pcm.size / 2) { i ->
            ((pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)).toShort()
        }
        feed(samples)
    }

    /** Feed one chunk. A zero-length packet is refused. */
    fun feed(samples: ShortArray) {
        if (samples.isEmpty()) {
            synchronized(lock) { refused += 1 }
            return
        }
        val now: Long
        // Packets in the refractory window are counted but never reach the spotter; now is
        // captured here for the window.
        synchronized(lock) {
            packets += 1
            now = clock()
            if (now < quietUntilMs) return // refractory window after a detection
        }
        // The spotter runs outside the lock so slow decoding never blocks dueReport or statsLine.
        val t0 = nanos()
        val hit = spotter.process(samples)
        val spent = nanos() - t0
        synchronized(lock) {
            spotNanos += spent
            if (!hit) return
            detections += 1
            // A hit at 10_000 ms skips every packet until 11_500 ms.
            quietUntilMs = now + REFRACTORY_MS
        }
        spotter.reset()
        onWake()
    }

    /** The stats line, at most once per [REPORT_EVERY_MS], else null. */
    fun dueReport(): String? {
        synchronized(lock) {
            val now = clock()
            // Zero startedAtMs means start() has not run, so no report.
            if (startedAtMs <= 0L || now - lastReportMs < REPORT_EVERY_MS) return null
            lastReportMs = now
        }
        return statsLine()
    }

    fun statsLine(): String {
        val line = synchronized(lock) {
            val stretch = if (startedAtMs > 0L) clock() - startedAtMs else 0L
            "RelayWake: stretch=${stretch}ms packets=$packets refused=$refused spotMs=${spotNanos / 1_000_000} detect=$detections"
        }
        // Consuming the peak makes each line cover only the stretch since the previous one.
        val peak = spotter.takePeakScore()
        return if (peak != null) "$line peak=${"%.3f".format(Locale.ROOT, peak)}" else line
    }

    companion object {
        /** No further detections for this long after one. */
        const val REFRACTORY_MS = 1_500L
        const val REPORT_EVERY_MS = 30_000L
    }
}
