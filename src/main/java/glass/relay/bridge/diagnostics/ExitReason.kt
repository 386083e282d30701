package glass.relay.bridge.diagnostics

/** Why the prior process died, with its [wire] name. */
enum class ExitReason(val wire: String) {
    /**
     * The [wire] strings, not the constant names, are the outward names of each reason.
     */
    CRASH("crash"),
    CRASH_NATIVE("crash-native"),
    ANR("anr"),
    EXCESSIVE_RESOURCE_USAGE("excessive-resource-usage"),
    INITIALIZATION_FAILURE("initialization-failure"),
    OTHER("other"),
}
