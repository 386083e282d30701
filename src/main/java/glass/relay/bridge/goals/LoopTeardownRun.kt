package glass.relay.bridge.goals

import org.json.JSONObject

// One teardown run's progress, decoded.

/**
 * One teardown run's progress. [daysTotal] and [daysDone] are clamped at zero at decode
 * time, so every reader of a run works from a non-negative count.
 */
data class LoopTeardownRun(
    val id: String,
    val state: State,
    val daysTotal: Int,
    val daysDone: Int,
    val error: String?,
) {
    enum class State(val wire: String) {
        Running("running"), Done("done"), Failed("failed"), Unknown("unknown");

        companion object {
            /**
             * Matching is exact and case-sensitive; any string that is not a wire name, such as
             * "Running", reads as Unknown.
             */
            fun of(raw: String): State = values().firstOrNull { it.wire == raw } ?: Unknown
        }
    }

    companion object {
        fun decode(o: JSONObject): LoopTeardownRun {
            // The kind and timestamps are read but not kept on the run.
            loopWordOf(o, "kind") { it }
            loopTime(o, "started_at")
            loopTime(o, "finished_at")
            // A missing or negative count decodes as 0: a days_total of -3 becomes 0.
            return LoopTeardownRun(
                id = loopID(o, "id"),
                state = loopWordOf(o, "state", State::of) ?: State.Unknown,
                daysTotal = maxOf(0, loopNumber(o, "days_total") ?: 0),
                daysDone = maxOf(0, loopNumber(o, "days_done") ?: 0),
                error = loopText(o, "error"),
            )
        }
    }
}
