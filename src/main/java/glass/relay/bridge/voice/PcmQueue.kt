package glass.relay.bridge.voice

/**
 * A FIFO queue of PCM samples in one growable array.
 *
 * The consumed head is compacted away once it is large enough, so the storage does not keep growing.
 */
class PcmQueue {
    private var storage = ShortArray(1024)

    /** First unconsumed sample. */
    private var head = 0

    /** One past the last sample. */
    private var tail = 0

    val count: Int get() = tail - head

    /** Up to `n` queued samples, as a fresh array. */
    fun popArray(n: Int): ShortArray {
        val take = minOf(n, count)
        // The result is a new array, so a later compaction cannot change the samples returned.
        val out = storage.copyOfRange(head, head + take)
        head += take
        return out
    }

    /** Copies up to `frame.size` samples into the start of [frame]; the rest of [frame] is left as it was. */
    fun pop(frame: ShortArray) {
        val take = minOf(frame.size, count)
        storage.copyInto(frame, 0, head, head + take)
        head += take
    }

    /** Discards up to `n` queued samples. */
    fun drop(n: Int) {
        // A negative n drops nothing, and an n past count empties the queue.
        head += n.coerceAtLeast(0).coerceAtMost(count)
    }

    fun append(samples: ShortArray) {
        ensure(samples.size)
        samples.copyInto(storage, tail)
        tail += samples.size
    }

    /** Appends `n` samples of silence. */
    fun appendZeros(n: Int) {
        ensure(n)
        val s = storage
        val t = tail
        s.fill(0, t, t + n)
        tail += n
    }

    /** Room for [extra] samples at the tail, compacting first once the head is worth compacting. */
    private fun ensure(extra: Int) {
        // Reclaim the consumed head once it is past a fixed floor and more than half of the
        // used range, so the copy is amortised.
        if (head == tail) {
            // An empty queue rewinds without copying, whatever the floor.
            head = 0
            tail = 0
        } else if (head > COMPACT_FLOOR && head * 2 > tail) {
            // With head 10,000 and tail 15,000, 5,000 samples move to index 0 and tail becomes
            // 5,000.
            storage.copyInto(storage, 0, head, tail)
            tail -= head
            head = 0
        }
        // Storage at least doubles, so repeated appends copy in amortised linear time. A batch
        // larger than double the size grows it to exactly the size needed.
        if (tail + extra > storage.size) storage = storage.copyOf(maxOf(storage.size * 2, tail + extra))
    }

    private companion object {
        /** Consumed samples below which the head is not compacted. */
        const val COMPACT_FLOOR = 8192
    }
}
