package glass.relay.bridge.link

import org.json.JSONObject

/**
 * Recognises the busy signals: close code 1013 or reason "busy",
 * and the `{kind:"busy",retry_ms}` frame.
 */
object BoxBusy {
    const val FIRST_WAIT_MS = 2_000L
    const val MAX_WAIT_MS = 60_000L
    const val CLOSE_CODE = 1013
    const val REASON = "busy"

    fun means(code: Int, reason: String): Boolean =
        code == CLOSE_CODE || reason.trim().lowercase() == REASON

    /** The retry hint from a `{kind:"busy",retry_ms}` frame, else null. */
    fun frame(text: String): Long? {
        if (!text.contains("\"busy\"")) return null
        val o = try {
            JSONObject(text)
        } catch (_: Exception) {
            return null
        }
        if (o.opt("kind") != "busy" || o.has("type")) return null
        return ((o.opt("retry_ms") as? Number)?.toLong() ?: 0L).coerceIn(0L, MAX_WAIT_MS)
    }

    /** Reconnect wait: 2s × 2^(streak-1), capped at 60s, at least the hint. */
    fun waitMs(streak: Int, askedMs: Long = 0L): Long {
        var wait = FIRST_WAIT_MS
        repeat(maxOf(0, streak - 1)) { if (wait < MAX_WAIT_MS) wait *= 2 }
        return minOf(MAX_WAIT_MS, maxOf(wait, askedMs))
    }
}
