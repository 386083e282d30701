package glass.relay.bridge.diagnostics

/**
 * The result of reading the `appEventsEnabled` switch: never written ([Unset]), failed to read ([Unreadable]), or a
 * stored value ([Set]).
 */
sealed class AppEventsSwitchReading {
    /**
     * Differs from Set(false): the switch has never been written.
     */
    data object Unset : AppEventsSwitchReading()

    data object Unreadable : AppEventsSwitchReading()

    data class Set(val value: Boolean) : AppEventsSwitchReading()
}
