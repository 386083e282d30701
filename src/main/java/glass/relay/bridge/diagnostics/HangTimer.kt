package glass.relay.bridge.diagnostics

// The repeating timer that drives HangWatch; an interface so the watch can be driven tick by tick
// against a fake timer.
interface HangTimer {
    /**
     * Calls fire every intervalMs until cancel; HangWatch relies on repeated calls.
     */
    fun start(intervalMs: Long, fire: () -> Unit)
    fun cancel()
}
