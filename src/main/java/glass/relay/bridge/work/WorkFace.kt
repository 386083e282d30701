package glass.relay.bridge.work

/** One agent, reduced to the little the wearer can see of it. */
data class WorkFace(
    val id: String,
    val name: String,
    val mark: String?,
    /** First letter of [name], blank when the name is. */
    val letter: String,
    val shape: Shape,
    /** This is the agent that changed most recently. */
    val changedLast: Boolean,
    /** The job behind this face; null for a face built from a session. */
    val job: WorkJob?,
    /** Whether the agent is working and reachable. */
    val works: Boolean = true,
) {
    /**
     * Ready only comes from a board job in the ready section; sessions give only Waiting or
     * Working.
     */
    enum class Shape { Waiting, Ready, Working }

    /** Changed last, working, and reachable. */
    val turns: Boolean get() = changedLast && shape == Shape.Working && works
}
