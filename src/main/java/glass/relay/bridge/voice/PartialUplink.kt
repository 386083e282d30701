package glass.relay.bridge.voice

/**
 * Decides which partial transcript, if any, goes out next: only new, non-blank text, and at most
 * once every [EVERY_MS].
 */
class PartialUplink {
    private var lastSentMs = 0L
    private var lastText = ""
    /**
     * This flag is kept apart from lastSentMs so the first partial is never throttled, even when
     * nowMs is below EVERY_MS.
     */
    private var sent = false

    /**
     * The trimmed text to send now, or null to hold it back.
     */
    fun next(text: String, nowMs: Long): String? {
        val t = text.trim()
        if (t.isEmpty() || t == lastText) return null
        // If a partial was sent at 1,000 ms, new text at 1,200 ms is dropped, not queued, and text
        // at 1,250 ms goes out.
        if (sent && nowMs - lastSentMs < EVERY_MS) return null
        sent = true
        lastSentMs = nowMs
        lastText = t
        return t
    }

    /** Forgets the last sent text and time. */
    fun reset() {
        sent = false
        lastSentMs = 0L
        lastText = ""
    }

    companion object {
        /** Minimum interval between two sent partials. */
        const val EVERY_MS = 250L
    }
}
