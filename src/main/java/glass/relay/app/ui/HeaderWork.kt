package glass.relay.app.ui

import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.work.WorkBoardState

/** The work board and agent sessions shown in the header. */
data class HeaderWork(
    val board: WorkBoardState = WorkBoardState(),
    val sessions: List<AgentSession> = emptyList(),
)
