package glass.relay.bridge

/**
 * The service's wall clock as a `() -> Long`.
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so it can jump when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
