package glass.relay.bridge.shell

import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.SessionRunState
import glass.relay.bridge.jobs.runningAgents
import glass.relay.bridge.work.WorkBoardState

/**
 * The short status the relay shows: who it is talking to, how many jobs
 * are waiting or working, or that it is listening.
 */
sealed class RelayStatus {
    /**
     * Only the listening status opens settings.
     */
    val opensSettings: Boolean
        get() = this is Heard

    val waitsOnPerson: Boolean
        get() = this is Jobs && waiting > 0

    companion object {
        fun of(
            work: WorkBoardState = WorkBoardState(),
            sessions: List<AgentSession>,
            listening: Listening?,
        ): RelayStatus? {
            val job = work.focus.job
            if (!job.isNullOrEmpty()) {
                // A blank focus name falls back to the job's own name; if both are blank, the
                // counts decide instead.
                val to = words(work.focus.name) ?: words(work.jobs[job]?.name)
                if (to != null) return Talking(to)
            }
            val waiting: Int
            val working: Int
            // The work board counts once it has reported; before that, the
            // running agent sessions stand in.
            if (work.at != null) {
                waiting = work.jobs.values.count { it.section == "waiting" }
                working = work.jobs.values.count { it.section == "working" }
            } else {
                val running = sessions.runningAgents
                waiting = running.count { it.state == SessionRunState.Waiting }
                // Every running session that is not waiting counts as working.
                working = running.size - waiting
            }
            // With nothing waiting or working, the listening status shows only while it is active;
            // otherwise there is no status at all.
            if (waiting <= 0 && working <= 0) {
                return listening?.takeIf { it.active }?.let { Heard(it) }
            }
            return Jobs(waiting, working)
        }

        /**
         * This depends on listening alone, not on which status is shown.
         */
        fun leadsWithDot(listening: Listening?): Boolean = listening != null && listening.active

        private fun words(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }
    }

    data class Heard(val listening: Listening) : RelayStatus()

    data class Jobs(val waiting: Int, val working: Int) : RelayStatus()

    data class Talking(val to: String) : RelayStatus()
}
