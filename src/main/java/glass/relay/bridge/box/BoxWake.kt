package glass.relay.bridge.box

import java.util.Locale

/**
 * Whether a close means the box is asleep, and how often it is worth asking it to wake.
 *
 * Everything is a pure function: the thresholds are constants and the clock belongs to the caller.
 */
internal object BoxWake {

    /** Minimum interval between two wake asks. */
    const val ASK_AGAIN_AFTER_MS = 90_000L

    /** Minimum interval between two heartbeats. */
    const val HEARTBEAT_EVERY_MS = 300_000L

    /**
     * Whether a close is the relay saying the machine is asleep: code 1008 with a reason that
     * mentions "not connected" together with "machine" or "box". The reason is advisory, so this is
     * a best reading rather than a certainty.
     */
    fun meansAsleep(code: Int, reason: String): Boolean =
        code == 1008 &&
            // Locale.ROOT so the comparison does not depend on the device locale.
            reason.lowercase(Locale.ROOT).let { "not connected" in it && ("machine" in it || "box" in it) }

    /** [lastAskedMs] is 0 when nothing has been asked yet. */
    fun shouldAsk(nowMs: Long, lastAskedMs: Long): Boolean =
        lastAskedMs == 0L || nowMs - lastAskedMs >= ASK_AGAIN_AFTER_MS

    /** [lastBeatMs] is 0 when no heartbeat has been sent yet. */
    fun shouldBeat(nowMs: Long, lastBeatMs: Long): Boolean =
        lastBeatMs == 0L || nowMs - lastBeatMs >= HEARTBEAT_EVERY_MS
}
