package glass.relay.bridge.voice

/** The single place a microphone claim becomes a session transition. */
class MicOwner(private val session: MicSession) {
    private val lock = Any()
    @Volatile var current: MicDemand = MicDemand()
        private set

    /** Reduce [change] over the demand set; transitions apply in call order because the lock spans reduce and IO. */
    fun update(change: (MicDemand) -> MicDemand) {
        synchronized(lock) {
            // change and the session calls run under the lock. An update made from inside them is
            // overwritten by current = next.
            val next = change(current)
            val was = MicPolicy.holder(current)
            val now = MicPolicy.holder(next)
            if (was != now) {
                // The session is called only when the holder changes. Other flag changes cause no
                // audio IO.
                if (now == MicHolder.Nobody) session.deactivate() else session.activate(now)
            }
            current = next
        }
    }
}
