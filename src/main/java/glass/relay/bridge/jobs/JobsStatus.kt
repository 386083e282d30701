package glass.relay.bridge.jobs

/** The reader summary of the running agents: how many, and the title of the first one. */
sealed class JobsStatus {
    abstract val count: Int
    abstract val title: String

    data class Running(override val count: Int, override val title: String) : JobsStatus()
    data class Waiting(override val count: Int, override val title: String) : JobsStatus()

    companion object {
        fun of(sessions: List<AgentSession>): JobsStatus? {
            val running = sessions.runningAgents
            val waiting = running.filter { it.state == SessionRunState.Waiting }
            // Waiting outranks Running. When any running agent is waiting, only the waiting ones
            // are counted. For example, 3 running with 1 waiting gives Waiting(1, title of that
            // one).
            waiting.firstOrNull()?.let { return Waiting(waiting.size, it.title) }
            running.firstOrNull()?.let { return Running(running.size, it.title) }
            return null
        }
    }
}
