package glass.relay.bridge.glasses

/**
 * Holds a live call out of the way while the glasses camera works.
 */
class GlassesCallAside(
    private val stepAside: () -> (() -> Unit)?,
    private val schedule: (delayMs: Long, run: () -> Unit) -> (() -> Unit)?,
    private val log: (String) -> Unit = {},
) {
    private val lock = Any()
    private var giveBack: (() -> Unit)? = null
    private var pending: (() -> Unit)? = null
    private var uses = 0

    /** A call is held aside right now. */
    val aside: Boolean get() = synchronized(lock) { giveBack != null }

    /**
     * The camera is about to work: hold the call aside, reusing the held one. Returns
     * whether a call was held.
     */
    fun begin(): Boolean {
        val held = synchronized(lock) {
            uses++
            pending?.invoke()
            pending = null
            // Returning here leaves begin with true and no log line, so only the first hold logs
            // the step aside.
            if (giveBack != null) return true
            giveBack = stepAside()
            giveBack != null
        }
        if (held) log("RelayCamera: the call stepped aside for the camera")
        return held
    }

    /**
     * The camera is done (a still answered, a video stopped): put the call back
     * after [afterMs]. A new ask inside the wait re-holds the call and cancels the
     * pending give-back.
     */
    fun end(afterMs: Long) {
        synchronized(lock) {
            // Floored at zero, so an end without a matching begin cannot push the count negative.
            uses = maxOf(0, uses - 1)
            if (uses > 0 || giveBack == null) return
            pending?.invoke()
            pending = schedule(afterMs) { giveBackNow() }
        }
    }

    private fun giveBackNow() {
        val give: (() -> Unit)?
        synchronized(lock) {
            if (uses > 0) return // a new ask cancelled the quiet period
            pending = null
            give = giveBack
            giveBack = null
        }
        give ?: return
        log("RelayCamera: the call is given back")
        // Runs outside the lock, so the give-back cannot block begin or end.
        give()
    }
}
