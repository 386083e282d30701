/*
 * Exposes system time as a plain Long-returning function.
 */
package glass.relay.app.conversation

/** Millisecond wall time. */
internal object MillisClock : () -> Long {
    /**
     * Follows the device clock, so it can jump.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
