package glass.relay.bridge.jobs

import glass.relay.bridge.live.LiveScreenBoard

/**
 * Everything the Jobs screen knows, in one immutable value: the reached [sessions], the
 * [unreached] machines, the opened transcripts (and when each was fetched), the live lines,
 * whether the link is up, and the notes per session.
 */
data class JobsState(
    val sessions: List<AgentSession> = emptyList(),
    val unreached: List<UnreachedComputer> = emptyList(),
    val transcripts: Map<String, SessionTranscript> = emptyMap(),
    @Suppress("unused") val transcriptAtMs: Map<String, Long> = emptyMap(),
    val live: Map<String, List<SessionFeed.Line>> = emptyMap(),
    val linkOpen: Boolean = false,
    val notes: Map<String, JobNote> = emptyMap(),
    @Suppress("unused") val answering: Set<String> = emptySet(),
    /** The live character screens. */
    val liveScreens: LiveScreenBoard = LiveScreenBoard(),
    /** Which sessions have a send in flight. */
    val sending: Set<String> = emptySet(),
) {
    /**
     * Linear scan that returns the first session whose rowID matches, or null when none does. If
     * two sessions share a row id, the earlier entry in sessions wins and the later one is never
     * returned.
     */
    fun session(rowID: String): AgentSession? = sessions.firstOrNull { it.rowID == rowID }

    /** Reader summary of the reached sessions; null when none of them is running. */
    val status: JobsStatus?
        get() = JobsStatus.of(sessions)

    /** The work list built from the reached sessions and the unreached machines. */
    fun workList(): WorkList = sessions.workList(unreached)
}
