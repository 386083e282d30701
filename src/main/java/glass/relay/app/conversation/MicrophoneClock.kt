package glass.relay.app.conversation

/** Millisecond wall time for the microphone. */
internal object MicrophoneClock : () -> Long {
    /**
     * Reads the same wall clock as MillisClock, so their values are comparable.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
