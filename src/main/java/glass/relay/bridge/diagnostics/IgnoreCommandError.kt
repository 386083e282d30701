package glass.relay.bridge.diagnostics

// Error handler for a command dispatch: the error is dropped.
private object IgnoreCommandError : (Throwable) -> Nothing? {
    /**
     * Every error yields null; nothing is rethrown or recorded.
     */
    override fun invoke(it: Throwable): Nothing? = null
}
