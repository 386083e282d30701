package glass.relay.bridge.glasses

import java.util.concurrent.Executor

/**
 * Runs the glasses' audio decoding on [executor], dropping packets once
 * [backlog] of them are waiting.
 *
 * [open] starts a new stream and returns its ticket; [offer] queues one
 * packet of that stream; [close] retires the stream and closes the decoder
 * on the executor.
 */
class GlassesDecodeLane(
    private val executor: Executor,
    private val close: () -> Unit,
    private val log: (String) -> Unit = {},
    private val backlog: Int = MAX_BACKLOG,
) {
    private val lock = Any()
    private var waiting = 0

    private var current = 0
    private var dropped = 0

    /** Starts a new stream and returns the ticket its packets carry. */
    fun open(): Int = synchronized(lock) {
        // Bumping the counter makes every earlier ticket stale. The drop count restarts with each
        // stream.
        current++
        dropped = 0
        current
    }

    /**
     * Queues one packet of stream [ticket]: [decode] runs on the executor and
     * each decoded buffer goes to [sink]. False when the ticket is stale, the
     * backlog is full, or the executor refused the work.
     */
    fun offer(
        ticket: Int,
        sink: (ShortArray) -> Unit,
        decode: () -> List<ShortArray>,
    ): Boolean {
        synchronized(lock) {
            // Packets of a stream that was reopened or closed are refused before taking a slot.
            if (ticket != current) return false
            // With the default backlog of 250, an offer is refused while 250 packets are already
            // waiting.
            if (waiting >= backlog) {
                dropped++
                if (dropped == 1 || dropped % DROP_LOG_EVERY == 0) {
                    // This logs at drops 1, 50, 100, and so on, so a long stall does not flood the
                    // log.
                    log(
                        "RelayVoice: the glasses' decoder is $waiting packets behind; " +
                            "$dropped dropped so far",
                    )
                }
                return false
            }
            // The slot is taken under the lock before `execute`, so concurrent offers count it.
            waiting++
        }
        val accepted = runCatching {
            executor.execute {
                // The packet stops waiting once its decoding starts.
                synchronized(lock) { waiting-- }
                // A packet that will not decode is logged and skipped; the lane keeps going.
                val decoded = try {
                    decode()
                } catch (error: Exception) {
                    log("RelayVoice: a glasses packet could not be decoded: ${error.javaClass.simpleName}")
                    emptyList()
                }
                // The sink runs on the executor thread, outside the lock.
                for (pcm in decoded) sink(pcm)
            }
        }
        if (!accepted.isSuccess) {
            // A refused `execute` gives its slot back, or `waiting` would never drain.
            synchronized(lock) { waiting-- }
        }
        return accepted.isSuccess
    }

    /** Makes every outstanding ticket stale, then closes the decoder on the executor. */
    fun close() {
        // Only new offers are refused. Packets already queued still decode before the close runs,
        // assuming the executor runs tasks in order.
        synchronized(lock) { current++ }
        // A close the executor refuses is ignored.
        runCatching {
            executor.execute {
                try {
                    close.invoke()
                } catch (error: Exception) {
                    log("RelayVoice: the glasses' decoder would not close: ${error.javaClass.simpleName}")
                }
            }
        }
    }

    /** Packets still waiting to be decoded. */
    val behind: Int get() = synchronized(lock) { waiting }

    companion object {
        /** Packets allowed to wait before new ones are dropped. */
        const val MAX_BACKLOG = 250

        /** After the first drop, a drop is logged once every this many. */
        const val DROP_LOG_EVERY = 50
    }
}
