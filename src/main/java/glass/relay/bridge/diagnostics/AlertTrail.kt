package glass.relay.bridge.diagnostics

/**
 * Every alert this app puts up, and how it ended: answered, replaced by the
 * next one, or dismissed.
 */
class AlertTrail(private val events: AppEvents = AppEvents.shared) {

    companion object {
        val shared = AlertTrail()
    }

    private val lock = Any()

    /** The alert up now and the count it was shown under. null = nothing up. */
    private var up: Pair<String, Int>? = null
    private var shownCount = 0

    /** The id of the alert up now, or null. */
    val current: String?
        get() = synchronized(lock) { up?.first }

    /** Marks [id] as the alert now up; whatever was up before is recorded as
     *  replaced. Returns the running count, which [gone] takes as its token. */
    fun shown(id: String): Int {
        var superseded: String? = null
        val n = synchronized(lock) {
            val p = up
            if (p != null) superseded = p.first

            shownCount += 1
            // The token is the running count, so showing the same id twice yields two tokens. For
            // example, shown("a") returns 1, then shown("a") returns 2.
            up = id to shownCount
            shownCount
        }
        // The event is recorded only after the lock is released, so AppEvents is never called
        // while the lock is held.
        superseded?.let { record(it, "replaced") }
        return n
    }

    /** Records the alert up now with [answer] and clears it. A no-op when
     *  nothing is up. */
    fun answered(answer: String) {
        val id = synchronized(lock) {
            val id = up?.first
            up = null
            id
        } ?: return
        record(id, answer)
    }

    /** Records [id] as dismissed, but only while it is still the alert up under
     *  the same [token]; a newer alert is left alone. */
    fun gone(id: String, token: Int) {
        synchronized(lock) {
            val p = up
            // A stale token is ignored. With the example above, gone("a", 1) does nothing, because
            // "a" is now up under 2.
            if (p == null || p.first != id || p.second != token) return
            up = null
        }
        record(id, "dismissed")
    }

    private fun record(id: String, answer: String) {
        events.record(
            kind = AppEventKind.UiAlert,
            screen = events.currentScreen,
            name = id,
            fields = mapOf("answer" to AppEventValue.Id(answer)),
        )
    }
}
