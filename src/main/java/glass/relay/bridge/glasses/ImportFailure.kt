package glass.relay.bridge.glasses

/** Why an import stopped short. */
enum class ImportFailure {
    /** The glasses are not reachable. */
    NotConnected,
    /**
     * ImportState.Failed carries this together with the count already copied.
     */
    Busy,
    Stuck,
    LowBattery,
    WifiJoin,
    Cancelled,
    Other,
}
