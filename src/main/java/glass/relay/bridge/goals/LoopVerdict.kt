package glass.relay.bridge.goals

/**
 * The Verdict: three explicit A/B outcomes, not lights.
 */
enum class LoopVerdict(val wire: String) {
    Keep("keep"),
    Revert("revert"),
    Continue("continue"),
    /** Not stated, or not recognised. */
    Unknown("unknown"),
    ;

    /** The other decisions, in the order they are offered. */
    val overrides: List<LoopExperimentDecision>
        get() = when (this) {
            Keep -> listOf(LoopExperimentDecision.Revert)
            Revert -> listOf(LoopExperimentDecision.Keep)
            Continue -> listOf(LoopExperimentDecision.Revert, LoopExperimentDecision.Keep)
            // Unknown offers no override and, below, moves an experiment nowhere.
            Unknown -> emptyList()
        }

    /** What the verdict moves an experiment to. */
    val leaves: LoopExperimentState?
        get() = when (this) {
            Keep -> LoopExperimentState.Kept
            Revert -> LoopExperimentState.Reverted
            // Continue leaves the experiment in Running rather than closing it.
            Continue -> LoopExperimentState.Running
            Unknown -> null
        }

    companion object {
        /**
         * Matching is exact and case-sensitive; any other string, including blank, maps to Unknown
         * rather than failing.
         */
        fun of(raw: String) = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}
