package glass.relay.bridge.yourai

import glass.relay.bridge.box.BoxWake
import glass.relay.bridge.link.BoxBusy
import glass.relay.bridge.link.WebSocketProtocol

/**
 * Tracks whether the box link is worth redialling: how long previous
 * connections lived, whether the box said this phone was disconnected,
 * and why sockets closed.
 */
class BoxLinkHealth {
    /** Dials in a row that closed before settling. */
    var stillborn: Int = 0
        private set

    /** The box's owner disconnected this phone. */
    var disconnected: Boolean = false
        private set

    /** A disconnect frame was seen on the current connection; consumed by the next close. */
    private var closingDisconnected = false

    /** The previous connection settled. */
    fun settled() {
        stillborn = 0
        disconnected = false
    }

    /** The box answered, so it is no longer treated as disconnected. */
    fun heard() {
        disconnected = false
    }

    /** A frame arrived on the live connection. */
    fun frame(type: String) {
        if (BoxLinkHealth.saysDisconnected(type)) {
            disconnected = true
            closingDisconnected = true
        } else {
            heard()
        }
    }

    /**
     * The previous connection closed after [afterMs]. Returns true on every
     * [STRIKES]th unsettled close in a row.
     */
    fun closed(afterMs: Long): Boolean {
        // A connection that lived at least SETTLE_MS resets the count. For example, 2500 ms resets
        // it, while 1999 ms is a strike.
        if (afterMs >= SETTLE_MS) {
            stillborn = 0
            disconnected = false
            return false
        }
        // This returns true at 3, 6 and 9 closes in a row, not on every close after the third.
        stillborn++
        return stillborn % STRIKES == 0
    }

    /** Whether this close means the owner disconnected this phone. */
    fun closesDisconnected(code: Int, reason: String): Boolean =
        closingDisconnected || meansDisconnected(code, reason)

    /**
     * The previous connection closed with [code] after [afterMs]. A sleeping
     * box, a busy box and a disconnect never count as a strike.
     */
    fun closed(code: Int, reason: String, afterMs: Long): Boolean {
        // The flag is read and cleared first, so a disconnect frame applies only to this close,
        // whichever branch returns.
        val alreadyKnown = closingDisconnected
        closingDisconnected = false
        // Sleep and busy are checked before disconnect, so such a close neither strikes nor marks
        // the phone disconnected.
        if (BoxWake.meansAsleep(code, reason)) return false
        if (BoxBusy.means(code, reason)) return false
        if (alreadyKnown || meansDisconnected(code, reason)) {
            disconnected = true
            return false
        }
        return closed(afterMs)
    }

    /**
     * The dial never opened. Only a refused token counts, as an immediate
     * close.
     */
    fun unopened(code: Int, reason: String): Boolean {
        // Any other failed dial changes nothing and counts no strike.
        if (!WebSocketProtocol.meansTokenRefused(reason)) return false
        return closed(code, reason, afterMs = 0L)
    }

    /** Whether recent connections keep dying before settling. */
    val refusing: Boolean get() = stillborn >= STRIKES

    /** Retry delay, stretched while the box keeps refusing. */
    fun backoffMs(base: Long): Long {
        // For example, base 2000 gives 16000, and base 5000 gives 30000 rather than 40000.
        if (!refusing) return base
        // At most 30 seconds.
        return minOf(30_000L, base * 8)
    }

    companion object {
        /** Close reason sent when the owner disconnects this phone. */
        const val DISCONNECTED_REASON = "disconnected from this box by its owner"

        /** Frame type sent when the owner disconnects this phone. */
        const val DISCONNECTED_FRAME = "phone.disconnected"

        const val SETTLE_MS = 2_000L
        const val STRIKES = 3

        // 1008: policy violation close code.
        fun meansDisconnected(code: Int, reason: String): Boolean =
            code == 1008 && reason.lowercase().contains(DISCONNECTED_REASON)

        fun saysDisconnected(type: String): Boolean = type == DISCONNECTED_FRAME
    }
}
