package glass.relay.bridge.jobs

/**
 * One poll's worth of Work: every computer's running jobs plus the explicitly reported gaps.
 * A list is empty only when it has neither rows nor gaps.
 */
data class WorkList(val rows: List<RunningWork>, val unreached: List<UnreachedComputer>) {
    /**
     * A poll that reports only unreached computers is still not empty.
     */
    val isEmpty: Boolean get() = rows.isEmpty() && unreached.isEmpty()
    companion object
}
