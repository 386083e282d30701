package glass.relay.bridge.voice

/** Whether the Live Text engine may run. */
enum class LiveTextEngine(val wire: String) {
    /** The user said yes. */
    ALLOWED("allowed"),

    /** The user said no. */
    NOT_ALLOWED("not_allowed"),

    /** The engine can't run. */
    UNAVAILABLE("unavailable"),
}
