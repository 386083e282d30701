package glass.relay.bridge.diagnostics

/**
 * A bounded journal of app acts. When the ring is full the oldest act is dropped and counted; the count is reported
 * back as an explicit [AppAct.Kind.DROPPED] entry on the next drain.
 */
class AppJournal(
    /**
     * When present, [record] journals each act through it and writes the returned eid/sid back onto the act.
     */
    private val events: AppEvents? = null,
) {
    companion object {
        /** Most acts held; beyond it the oldest are dropped. */
        const val CAPACITY = 200

        /** Most acts returned by one drain. */
        const val BATCH = 50

        val shared: AppJournal by lazy { AppJournal(events = AppEvents.shared) }
    }

    private val held = ArrayDeque<AppAct>()
    private var dropped = 0

    val count: Int
        get() = synchronized(this) { held.size }

    /**
     * Records one act, dropping the oldest when the ring is full. With [events] attached, the act is journalled first
     * and gets its eid/sid.
     */
    fun record(act: AppAct) {
        // Journalling runs outside the lock, so a slow [events] never holds up drain; eid and sid
        // are set before the act is queued for drain.
        val id = events?.journal(act.kind.wire, act.atMs, act.eventFields(true), act.pid)
        if (id != null) {
            act.eid = id.first
            act.sid = id.second
        }
        synchronized(this) {
            // At 200 acts the head is evicted first, so the ring never exceeds CAPACITY.
            if (held.size >= CAPACITY) {
                held.removeFirst()
                dropped++
            }
            held.addLast(act)
        }
    }

    fun drain(atMs: Long): List<AppAct> {
        synchronized(this) {
            val batch = mutableListOf<AppAct>()
            if (dropped > 0) {
                // The drop marker takes one of the 50 slots, so such a batch carries at most 49
                // held acts.
                batch.add(AppAct(AppAct.Kind.DROPPED, atMs, mapOf("count" to AppAct.Value.Number(dropped.toDouble()))))
                dropped = 0
            }
            while (batch.size < BATCH && held.isNotEmpty()) {
                batch.add(held.removeFirst())
            }
            return batch
        }
    }
}
