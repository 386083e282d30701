/*
 * Wraps a native echo canceller behind AecEngine through an opaque Long handle. `create` loads the
 * library and builds an engine at 16 kHz. It then checks that the native frame size is 160 and
 * releases the engine if not. Each instance method reads the handle once and skips the native call
 * when it is zero, so calls after `release` do nothing.
 */
package glass.relay.bridge.voice

import java.io.File

/** On-device echo cancellation through the native relay_aec library. */
internal class RelayAec private constructor(private var handle: Long) : AecEngine {

    override fun render(frame: ShortArray) {
        val h = handle
        // The value is read once into a local, so the zero check and the native call use the same
        // handle.
        if (h != 0L) nativeRender(h, frame)
    }

    override fun capture(frame: ShortArray) {
        val h = handle
        if (h != 0L) nativeCapture(h, frame)
    }

    override fun setDelayHint(ms: Int?) {
        val h = handle
        // A null hint reaches the native side as -1.
        if (h != 0L) nativeDelayHint(h, ms ?: -1)
    }

    override fun reset() {
        val h = handle
        if (h != 0L) nativeReset(h)
    }

    override fun stats(): AecEngineStats {
        val h = handle
        if (h == 0L) return AecEngineStats()
        val out = nativeStats(h)
        // The stats array is read by position. Entries 2, 5 and 6 are truncated to Int.
        return AecEngineStats(out[0], out[1], out[2].toInt(), out[3], out[4], out[5].toInt(), out[6].toInt())
    }

    override fun release() {
        val h = handle
        // The field is zeroed before destroying, so a second release finds 0 and never destroys
        // the same handle twice.
        handle = 0L
        if (h != 0L) nativeDestroy(h)
    }

    companion object {
        /** Capture latency at 16 kHz, in samples (8 ms). */
        const val CAPTURE_LATENCY_16K = 128
        @Volatile private var loaded: Boolean? = null

        @Synchronized
        fun available(): Boolean {
            // The first result is cached, failure included, so later calls return it without
            // retrying loadLibrary.
            loaded?.let { return it }
            val ok = try {
                System.loadLibrary("relay_aec")
                true
            } catch (_: UnsatisfiedLinkError) {
                false
            } catch (_: SecurityException) {
                false
            }
            loaded = ok
            return ok
        }

        /** Loads the native library from an absolute path, unless it is already loaded. */
        @Synchronized
        fun loadFrom(file: File): Boolean {
            // A failed load here leaves the cached flag untouched; only success sets it to true.
            if (loaded == true) return true
            val ok = try {
                System.load(file.absolutePath)
                true
            } catch (_: UnsatisfiedLinkError) {
                false
            }
            if (ok) loaded = true
            return ok
        }

        /** Null when the native library is unavailable or the engine cannot be built. */
        fun create(configuration: EchoCanceller.Configuration = EchoCanceller.Configuration()): RelayAec? {
            if (!available()) return null
            val handle = try {
                nativeCreate(
                    16_000,
                    configuration.maxDelayMs,
                    configuration.highPassFilter,
                    configuration.noiseSuppression,
                )
            } catch (_: UnsatisfiedLinkError) {
                // A link error while creating is treated like a zero handle, so `create` returns
                // null.
                0L
            }
            if (handle == 0L) return null
            val engine = RelayAec(handle)
            // Expects 10 ms frames at 16 kHz.
            if (nativeFrameSize(handle) != 160) {
                // A frame size other than 160 (10 ms at 16 kHz) frees the native handle before
                // returning null.
                engine.release()
                return null
            }
            return engine
        }

        @JvmStatic private external fun nativeCreate(rate: Int, maxDelayMs: Int, highPassFilter: Boolean, noiseSuppression: Int): Long
        @JvmStatic private external fun nativeFrameSize(handle: Long): Int
        @JvmStatic private external fun nativeRender(handle: Long, frame: ShortArray): Int
        @JvmStatic private external fun nativeCapture(handle: Long, frame: ShortArray): Int
        @JvmStatic private external fun nativeDelayHint(handle: Long, ms: Int)
        @JvmStatic private external fun nativeReset(handle: Long)
        @JvmStatic private external fun nativeStats(handle: Long): DoubleArray
        @JvmStatic private external fun nativeDestroy(handle: Long)
    }
}
