package glass.relay.bridge.diagnostics

/** Why an event was dropped. */
enum class AppEventDropReason(val wire: String) {
    /**
     * Each wire string is distinct and separate from the constant name.
     */
    Full("full"),
    Rejected("rejected"),
    HoldCap("hold_cap"),
    Off("off"),
}
