package glass.relay.bridge.diagnostics

/**
 * The stored `appEventsEnabled` switch.
 */
interface AppEventsSwitch {
    /**
     * Never-written and unreadable stay apart here instead of collapsing into a plain Boolean.
     */
    fun read(): AppEventsSwitchReading

    /** Returns whether the write succeeded. */
    fun write(value: Boolean): Boolean
}
