package glass.relay.bridge.sound

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The incoming side of one bulk exchange: a temp file holding the bytes
 * received so far (sparse — only the ranges that have arrived), plus the
 * bookkeeping of what we have and what has already been requested.
 *
 * Chunks arrive through [take]; [read] blocks until the bytes at the
 * position are present. The wait is not infinite: if nothing arrives within
 * the read timeout, or the stream failed or was closed, read throws
 * IOException.
 *
 * Every read asks [want] for the not-yet-requested chunks of the read-ahead
 * window after the position, as planned by [SoundStreamPlan.nextWant];
 * bytes already requested or received are not asked for again.
 *
 * If nothing arrives for half the timeout, the chunk under the position is
 * forgotten as requested, so that it is asked for once more.
 */
class SoundStream @Throws(FileNotFoundException::class) constructor(
    /** the identifier of the bulk exchange */
    val requestID: String,
    /** the total size of the resource in bytes */
    val total: Long,
    private val file: File,
    private val want: (offset: Long, length: Long) -> Unit,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val readTimeoutMs: Long = READ_TIMEOUT_MS,
) {
    companion object {
        /** How long a read waits for missing bytes before throwing. */
        const val READ_TIMEOUT_MS = 15_000L
    }

    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val store = RandomAccessFile(file, "rw")
    private var have = ByteRanges()
    private var requested = ByteRanges()
    private var failure: String? = null
    private var closed = false

    /** the reason if the stream failed, otherwise null */
    val failed: String?
        get() = lock.withLock { failure }

    /**
     * Accept a chunk from the bridge. It always lands at its own offset, in
     * the file as in the ranges; bytes past [total] are dropped.
     */
    fun take(chunk: SoundChunk) {
        lock.withLock {
            // Chunks for another exchange, or chunks arriving after close, are ignored.
            if (closed || chunk.requestID != requestID) return
            // An error fails the stream for good; every waiting read wakes and throws it.
            if (chunk.error.isNotEmpty()) {
                failure = chunk.error
                arrived.signalAll()
                return
            }
            // the writable part — the response may stick out past the end
            val len = chunk.data.size.toLong()
                .coerceAtMost((total - chunk.offset).coerceAtLeast(0))
            if (chunk.offset >= 0 && len > 0) {
                store.seek(chunk.offset)
                store.write(chunk.data, 0, len.toInt())
                have = have.inserting(chunk.offset, len)
                requested = requested.removing(chunk.offset, len)
            }
            if (chunk.final) {
                // the stream is resolved to the end — nothing more is coming
                requested = requested.removing(chunk.offset, total - chunk.offset)
            }
            arrived.signalAll()
        }
    }

    /**
     * Read from the continuous run of received bytes starting at [position]:
     * at most [size] bytes and no more than that run holds. Blocks while the
     * byte at the position is missing. Returns -1 at or past the end.
     */
    @Throws(IOException::class)
    fun read(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Checked without the lock, so reading at the end returns -1 even after close or failure.
        if (position >= total) return -1
        if (size <= 0) return 0
        // Taken before the lock, so time spent waiting for the lock counts toward the timeout.
        val start = nowMs()
        var helped = false
        lock.withLock {
            while (true) {
                failure?.let { throw IOException(it) }
                if (closed) throw IOException("closed")
                val avail = have.runFrom(position)
                if (avail > 0) {
                    // avail may exceed Int range, but len is at most size, so toInt cannot
                    // overflow.
                    val len = size.toLong().coerceAtMost(avail).toInt()
                    store.seek(position)
                    store.readFully(buffer, offset, len)
                    // ask for what comes next after the bytes just read
                    send(askAhead(position + len))
                    return len
                }
                // a hole at the position — keep asking for it, in case the want did not go out
                send(askAhead(position))
                val waited = nowMs() - start
                if (waited >= readTimeoutMs) break
                if (!helped && waited >= readTimeoutMs / 2) {
                    // no answer for half the timeout: forget the chunk under
                    // the position so that it is requested again
                    requested = requested.removing(position, SoundStreamPlan.CHUNK_BYTES)
                    helped = true
                    continue
                }
                // wake up regularly so the timeout is checked even without a signal
                arrived.await(minOf(250L, readTimeoutMs - waited), TimeUnit.MILLISECONDS)
            }
            throw IOException("no answer from the box for $readTimeoutMs ms")
        }
    }

    /** send the wants decided inside the lock with the lock released */
    private fun send(wants: List<Pair<Long, Long>>) {
        if (wants.isEmpty()) return
        // The callback runs with the lock released, so other readers and take() are not blocked.
        // The ranges were already marked requested inside the lock, so no one asks for them twice;
        // state may change before the lock is taken back.
        lock.unlock()
        try {
            for ((offset, length) in wants) want(offset, length)
        } finally {
            lock.lock()
        }
    }

    /**
     * Plan the chunks still to ask for from [from] up to the end of the
     * read-ahead window, mark them as requested and return them.
     */
    private fun askAhead(from: Long): List<Pair<Long, Long>> {
        // The window is 131072 × 4 = 524288 bytes past from, capped at total.
        val ahead = minOf(total, from + SoundStreamPlan.CHUNK_BYTES * SoundStreamPlan.READ_AHEAD)
        val decisions = mutableListOf<Pair<Long, Long>>()
        var at = from
        while (at < ahead) {
            val (offset, length) = SoundStreamPlan.nextWant(at, have, requested, total) ?: break
            // nextWant searches to the end of the stream, so a gap found beyond the window is not
            // asked for yet.
            if (offset >= ahead) break // nothing left to ask for within the window
            // Marked before the want goes out, so a concurrent read planning the same window skips
            // this range.
            requested = requested.inserting(offset, length)
            decisions.add(offset to length)
            at = offset + length
        }
        return decisions
    }

    fun close() {
        lock.withLock {
            if (closed) return
            closed = true
            arrived.signalAll()
            try {
                store.close()
            } catch (_: IOException) {
            }
            // Done under the lock; later reads throw "closed" before they touch the store.
            file.delete()
        }
    }
}
