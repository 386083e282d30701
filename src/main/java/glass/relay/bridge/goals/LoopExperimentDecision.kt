package glass.relay.bridge.goals

/**
 * A decision the user can make on an experiment; [wire] is its name on the wire.
 */
enum class LoopExperimentDecision(val wire: String) {
    /**
     * Each constant's wire name is set separately, so renaming a constant leaves its wire name
     * unchanged.
     */
    Start("start"),

    Stop("stop"),

    Keep("keep"),

    Revert("revert"),

    Dismiss("dismiss"),
}
