package glass.relay.bridge.diagnostics

/** The scheduler's work name and cadence. */
object AppEventsWork {
    const val NAME = "relay.app-events"
    /**
     * A 30-minute period with a 10-minute flex allowance.
     */
    const val PERIOD_MINUTES = 30L
    const val FLEX_MINUTES = 10L
}
