package glass.relay.bridge.goals

/**
 * Keeps the order of experimentCards and is empty while the feature is unavailable or disabled.
 */
val LoopState.runningExperiments: List<LoopExperiment>
    get() = shownExperiments(LoopExperimentState.Running)

val LoopState.proposedExperiments: List<LoopExperiment>
    get() = shownExperiments(LoopExperimentState.Proposed)

/// Cards in the given state, or none while the feature is unavailable or disabled.
private fun LoopState.shownExperiments(state: LoopExperimentState): List<LoopExperiment> =
    if (!available || !enabled) emptyList() else experimentCards.filter { it.state == state }

/// True only while the feature is available and enabled and there are unread experiments.
val LoopState.hasUnreadExperiments: Boolean
    get() = available && enabled && unreadExperiments > 0
