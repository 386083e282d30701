/*
 * Before each mic capture, feeds the played reference audio into an echo canceller so it can be
 * removed from the glasses mic samples. With no canceller, or while switched off, input passes
 * through unchanged. A lock guards the read cursor and canceller state that processing and reset
 * share.
 */
package glass.relay.bridge.voice

class GlassesMicEcho(
    private val reference: EchoReference,
    private val canceller: EchoCanceller?,
    private val isOn: () -> Boolean = { true },
) {

    private var cursor: Long? = null
    private var wasOn: Boolean = false
    private val lock = Any()

    val hasEngine: Boolean get() = canceller != null

    val line: String? get() = canceller?.stats?.line

    fun process(samples: ShortArray): ShortArray = processMeasured(samples).first

    fun processMeasured(samples: ShortArray): Pair<ShortArray, EchoResidual?> {
        val canceller = this.canceller ?: return samples to null
        val on = isOn()
        synchronized(lock) {
            // Any on/off flip resets the canceller and the cursor, so stale reference audio is
            // never matched against new capture.
            if (on != wasOn) {
                wasOn = on
                canceller.reset()
                cursor = null
            }
            if (!on) return samples to null
            // After a reset, reading starts at the reference's current end and skips audio played
            // earlier. It then pulls 4096-sample chunks until none are left.
            var from = cursor ?: reference.endIndex
            while (true) {
                val chunk = reference.read(from, PULL_SAMPLES)
                    ?: break
                canceller.render(int16(chunk.samples))
                from = chunk.nextIndex
            }
            cursor = from
            return canceller.captureMeasured(samples)
        }
    }

    fun processMeasured(pcm: ByteArray): Pair<ByteArray, EchoResidual?> {
        val (out, residual) = processMeasured(EchoCanceller.samples(pcm))
        return EchoCanceller.bytes(out) to residual
    }

    fun isCancelling(): Boolean {
        val canceller = this.canceller ?: return false
        if (!isOn()) return false
        return canceller.isCancelling()
    }

    fun reset() {
        synchronized(lock) {
            canceller?.reset()
            cursor = null
        }
    }

    companion object {
        const val PULL_SAMPLES = 4096

        fun int16(samples: FloatArray): ShortArray {
            val out = ShortArray(samples.size)
            for (i in samples.indices) out[i] = EchoCanceller.clampShort(Math.round(samples[i] * 32767f))
            return out
        }
    }
}
