/*
 * Buffers one tunnel response until an end or failure settles it, then releases waiters on a
 * one-shot latch. Tunnel callbacks fill status, headers and body under one lock, while a caller
 * blocks in await and then reads result. Only the first settle counts, and any head or body that
 * arrives after it is ignored. A body that would pass maxBytes sets overflowed and settles as
 * TooLarge.
 */
package glass.relay.bridge.door

import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Collects a tunnel's response into one complete message, up to [maxBytes] of body. */
internal class Collected(private val maxBytes: Int) : TunnelSink {
    private val lock = Any()
    private val done = CountDownLatch(1)
    private var status = 0
    private var headers: Map<String, String> = emptyMap()
    private val bytes = ByteArrayOutputStream()
    private var failure: DoorFailure? = null
    private var settled = false

    @Volatile
    var overflowed: Boolean = false
        private set

    override fun onHead(status: Int, headers: Map<String, String>) =
        synchronized(lock) {
            if (!settled) {
                this.status = status
                this.headers = headers
            }
        }

    override fun onBody(bytes: ByteArray) {
        val tooLarge = synchronized(lock) {
            if (settled) return
            // The check comes before the write, so an oversized chunk is dropped whole: with
            // maxBytes 10 and 8 bytes held, a 3-byte chunk fails rather than adding 2 bytes.
            if (this.bytes.size() + bytes.size > maxBytes) {
                true
            } else {
                this.bytes.write(bytes, 0, bytes.size)
                false
            }
        }
        if (tooLarge) {
            overflowed = true
            fail(DoorFailure.TooLarge)
        }
    }

    override fun onEnd() = settle(null)
    override fun onFailure(failure: DoorFailure) = settle(failure)
    fun fail(failure: DoorFailure) = settle(failure)

    private fun settle(failure: DoorFailure?) {
        synchronized(lock) {
            if (settled) return
            settled = true
            this.failure = failure
        }
        // The latch opens only after settled and failure are stored, so a waiter woken here reads
        // a final result.
        done.countDown()
    }

    /**
     * A timeout returns false without settling, and result still answers with whatever status and
     * bytes have arrived so far.
     */
    fun await(timeoutMs: Long): Boolean = done.await(timeoutMs, TimeUnit.MILLISECONDS)

    fun result(): BoxResult = synchronized(lock) {
        failure?.let { return BoxResult.Failed(it) }
        BoxResult.Answered(BoxResponse(status, headers, bytes.toByteArray()))
    }
}
