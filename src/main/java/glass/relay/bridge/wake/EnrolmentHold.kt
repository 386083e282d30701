package glass.relay.bridge.wake

/**
 * Holds the wake word and the voice off while the enrolment screen is up, in front and not yet closed.
 *
 * The state is changed and acted on inside one lock, so events from different threads cannot interleave.
 */
class EnrolmentHold(
    /** The screen that is holding, passed to both callbacks. */
    val screen: String,
    private val wakeWord: (screen: String, holding: Boolean) -> Unit,
    private val voice: (screen: String, holding: Boolean) -> Unit,
) {
    private var up = false
    /**
     * Starts true, so opened() alone is enough to hold.
     */
    private var front = true
    /**
     * Never cleared, so once closed the screen never holds again.
     */
    private var gone = false

    private val lock = Any()

    private var holding = false

    /** Read under the lock like the field is written. */
    val holds: Boolean get() = synchronized(lock) { holding }

    /** The screen has opened. */
    fun opened() = change { up = true }

    /** Whether the screen is in front. */
    fun inFront(front: Boolean) = change { this.front = front }

    /** The screen has closed for good. */
    fun closed() = change { gone = true }

    private fun change(how: () -> Unit) {
        synchronized(lock) {
            how()
            val now = up && front && !gone
            // Callbacks run only when the held state flips. Repeated events with no net change
            // notify nobody.
            if (now == holding) return
            holding = now
            // Called inside the lock, wake word first and then voice, both with the new state.
            wakeWord(screen, now)
            voice(screen, now)
        }
    }
}
