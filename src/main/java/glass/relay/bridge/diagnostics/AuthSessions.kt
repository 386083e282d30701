package glass.relay.bridge.diagnostics

/**
 * Records `auth.session` events as a thread-safe phone-local helper. Only ONE flow is open
 * at a time: a `start` records immediately and opens the session; a `return` arriving on the
 * open flow's callback pairs with the remembered start and records the elapsed time.
 */
class AuthSessions(
    private val events: AppEvents = AppEvents.shared,
    /** Monotonic clock in milliseconds. */
    private val monoMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    companion object {
        val shared = AuthSessions()
    }

    enum class Flow(
        val wire: String,
        /** Whether this flow answers through a link callback; a come-back on such a flow
         *  records a cancel instead of a return. */
        val answersByLink: Boolean,
    ) {
        Connector("connector", true),
        Composio("composio", true),
        Coding("coding", false),
        DeviceCode("device_code", false),
        Finance("finance", true),
        Trading("trading", false),
        Google("signin.google", true);

        /** The flow whose callback answers for this flow; finance shares the connector's. */
        val callback: Flow
            get() = if (this == Finance) Connector else this
    }

    // A single slot: a new start replaces an unreturned one, and the replaced start is never
    // closed.
    private var open: Pair<Flow, Long>? = null

    private val lock = Any()

    /** The flow whose session is currently open, if any. */
    val pending: Flow?
        get() = synchronized(lock) { open?.first }

    /** Record the start event and open the (single) session for [flow]. */
    fun started(flow: Flow) {
        synchronized(lock) { open = flow to monoMs() }
        record(flow, "start", null)
    }

    /**
     * Pair with the open session's start if [flow] is that session's callback flow;
     * otherwise a duration-less return for [flow].
     */
    fun returned(flow: Flow) {
        val opened = synchronized(lock) {
            // Matches on the callback flow, so returned(Connector) closes an open Finance session.
            // A mismatch leaves the session open.
            open?.takeIf { it.first.callback == flow }?.also { open = null }
        }
        // Uses the opened flow's name and start time. A start at 1000 and a return at 4500 record
        // 3500; an unmatched return records no duration.
        record(opened?.first ?: flow, "return", opened?.let { monoMs() - it.second })
    }

    /**
     * The app became active at [activeAtMonoMs]: a session opened before that moment is closed
     * and recorded as a cancel for link-answering flows, otherwise as a return.
     */
    fun cameBack(activeAtMonoMs: Long) {
        // Only a session opened strictly before activeAtMonoMs closes. One opened at or after that
        // moment stays open.
        val opened = synchronized(lock) { open?.takeIf { it.second < activeAtMonoMs }?.also { open = null } }
        // Composio records "cancel" and Coding records "return".
        if (opened != null) record(opened.first, if (opened.first.answersByLink) "cancel" else "return", monoMs() - opened.second)
    }

    private fun record(flow: Flow, phase: String, ms: Long?) {
        events.record(
            AppEventKind.AuthSession,
            screen = events.currentScreen,
            name = flow.wire,
            ms = ms?.coerceAtLeast(0),
            fields = mapOf("phase" to AppEventValue.Id(phase)),
        )
    }
}
