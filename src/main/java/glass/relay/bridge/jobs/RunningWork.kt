package glass.relay.bridge.jobs

/**
 * One node of the Running view: a session the bridge reached, with the machine it runs on, if
 * known. Waiting is carried by [session]`.state`, not by this type.
 */
data class RunningWork(
    val session: AgentSession,
    val machine: Machine?,
) {
    /** The machine a session runs on: a named one, or your AI. */
    sealed class Machine {
        data class Named(val name: String) : Machine()
        /**
         * A known machine of its own, distinct from a null machine, which means the machine is not
         * known.
         */
        data object YourAI : Machine()
    }

    /** The session's row id. */
    val id: String get() = session.rowID

    /** A running item can always be opened. */
    @Suppress("unused")
    val opens: Boolean get() = true
}
