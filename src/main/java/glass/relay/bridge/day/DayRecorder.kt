package glass.relay.bridge.day

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Decides what reaches the archive and what happens to what it closes: closed
 * records go to the queue.
 */
class DayRecorder(
    val archive: GlassesArchive,
    val queue: DayRecordQueue,
    private val send: (File) -> Unit,
    private val log: (String) -> Unit = {},
) {

    // Volatile so that hear sees changes to gate and onCall without taking a lock.
    @Volatile
    private var gate = false
    @Volatile
    private var onCall = false
    private val flushing = ReentrantLock()

    val recording: Boolean
        get() = gate

    fun setGate(on: Boolean) {
        val was = gate
        gate = on
        if (was && !on) archive.stop()
        if (was != on) log("RelayArchive: Record my day ${if (on) "records" else "is off"}")
    }

    fun setPhoneCall(on: Boolean) {
        val was = onCall
        onCall = on
        // The end of a call does not restart anything; hear simply starts offering audio again.
        if (on && !was) archive.stop()
        if (was != on) {
            log(if (on) "RelayArchive: a phone call has the phone — nothing is kept until it ends"
                else "RelayArchive: the phone call ended")
        }
    }

    /** Offers audio to the archive only while recording is on and no call is active. */
    fun hear(route: ArchiveRoute, pcm: ShortArray, sampleRate: Int = 16000) {
        if (gate && !onCall) archive.offer(route, pcm, sampleRate)
    }

    // True while any thread, including the caller, holds the lock.
    val isFlushing: Boolean get() = flushing.isLocked

    /** Sends the queue; null when another flush still holds the lock after waitMs. */
    fun flush(waitMs: Long = 0): DayRecordQueue.Flush? {
        // With the default waitMs of 0 this returns at once if another flush is running.
        if (!flushing.tryLock(waitMs, TimeUnit.MILLISECONDS)) return null
        return try {
            val pending = queue.pending().size
            // An empty queue skips both send and the log line.
            if (pending == 0) DayRecordQueue.Flush(0, 0, null)
            else queue.flush(send).also {
                log("RelayArchive: flush sent ${it.sent}, ${it.remaining} left"
                    + (it.error?.let { e -> " — $e" } ?: ""))
            }
        } finally {
            flushing.unlock()
        }
    }

    companion object {
        const val CUT_WAIT_MS = 13_000L
        const val ANOTHER_UPLOAD = "another upload is still running"
    }

    /**
     * Cuts the open chapter and flushes the queue, waiting up to CUT_WAIT_MS
     * for another flush to finish.
     */
    fun cut(requestID: String): RecordingCutReply.Outcome {
        if (!gate) {
            log("RelayArchive: cut $requestID — Record my day is off")
            return RecordingCutReply.Outcome.Off
        }
        // The cut runs before the flush so that the flush can include what the cut closed.
        val closed = archive.cut()
        // May block for up to 13 seconds behind another flush.
        val flush = flush(waitMs = CUT_WAIT_MS)
        // The cut has already happened; what it closed stays queued for a later flush.
        if (flush == null) {
            log("RelayArchive: cut $requestID — $ANOTHER_UPLOAD")
            return RecordingCutReply.Outcome.Failed(ANOTHER_UPLOAD)
        }
        return if (flush.error == null) {
            log("RelayArchive: cut $requestID closed ${closed ?: "nothing"}, sent ${flush.sent}")
            // closed is reported even when the flush sent nothing.
            RecordingCutReply.Outcome.Sent(listOfNotNull(closed))
        } else {
            log("RelayArchive: cut $requestID sent ${flush.sent}, ${flush.remaining} left — ${flush.error}")
            RecordingCutReply.Outcome.Failed(flush.error)
        }
    }

    init {
        // Every closed record moves into the queue; a false result from take is ignored.
        archive.onClosed = { queue.take(it) }
    }
}
