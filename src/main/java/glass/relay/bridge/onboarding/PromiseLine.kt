package glass.relay.bridge.onboarding

/**
 * Raises the promise flag while [block] runs and lowers it again on every exit,
 * whether the block returns or throws.
 */
object PromiseLine {
    suspend fun <T> around(onPromise: (Boolean) -> Unit, block: suspend () -> T): T {
        // Raised before the try, so a throw from this call skips the lowering.
        onPromise(true)
        return try {
            block()
        } finally {
            // Also runs on cancellation, since cancelling a coroutine throws inside block.
            onPromise(false)
        }
    }
}
