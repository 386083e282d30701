/*
 * Turns either WORK board jobs or running agent sessions into WorkFace values, using the board
 * once it has a report time. Jobs are kept only in the waiting, ready or working sections, sorted
 * by WorkWords.ranked and given a shape. At most one job or session is flagged changedLast. letter
 * is shared by both paths.
 */
package glass.relay.bridge.work

import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.SessionRunState
import glass.relay.bridge.jobs.runningAgents

/** Builds the faces for the work board or for the running sessions. */
object WorkFaces {
    fun of(work: WorkBoardState): List<WorkFace> {
        val some = work.jobs.values.filter {
            it.section == "waiting" || it.section == "ready" || it.section == "working"
        }
        val ordered = some.sortedWith(WorkWords.ranked)
        // Picks the job with the latest change time, and on a tie the one with the smaller id. For
        // example, two jobs both at 500 with ids "a" and "b" give "a".
        val last = ordered.maxWithOrNull { a, b ->
            val ta = changed(a)
            val tb = changed(b)
            if (ta != tb) ta.compareTo(tb) else b.id.compareTo(a.id)
        }
        return ordered.map { job ->
            val shape = when (job.section) {
                "waiting" -> WorkFace.Shape.Waiting
                "ready" -> WorkFace.Shape.Ready
                else -> WorkFace.Shape.Working
            }
            val name = WorkWords.name(job).orEmpty()
            // A job whose change time is 0 is never flagged changedLast, even when it is the only
            // job.
            WorkFace(
                id = job.id,
                name = name,
                mark = WorkWords.words(job.mark),
                letter = letter(name),
                shape = shape,
                changedLast = job.id == last?.id && changed(job) > 0,
                job = job,
                works = job.state == "working" && job.unreachable != true,
            )
        }
    }

    /** The board's faces once WORK has reported, otherwise the sessions'. */
    fun of(work: WorkBoardState, sessions: List<AgentSession>): List<WorkFace> =
        if (work.at != null) of(work) else of(sessions)

    /** Faces for the running sessions. */
    fun of(sessions: List<AgentSession>): List<WorkFace> {
        val running = sessions.runningAgents
        // The most recently active session is flagged only when its lastActiveMs is above 0.
        val last = running.maxByOrNull { it.lastActiveMs }
        return running.map { s ->
            WorkFace(
                id = s.rowID,
                name = s.title,
                mark = null,
                letter = letter(s.title),
                shape = if (s.state == SessionRunState.Waiting) WorkFace.Shape.Waiting else WorkFace.Shape.Working,
                changedLast = s.rowID == last?.rowID && s.lastActiveMs > 0,
                job = null,
            )
        }
    }

    /** The later of lineAt and updatedAt, 0 when neither is set. */
    internal fun changed(job: WorkJob): Long = maxOf(job.lineAt ?: 0, job.updatedAt ?: 0)

    /** The uppercased first character of the trimmed name, or blank. */
    internal fun letter(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return ""
        // Reads a whole code point so that a surrogate pair, such as an emoji, is not split.
        val cp = Character.toChars(trimmed.codePointAt(0))
        return String(cp).uppercase()
    }
}
