package glass.relay.bridge.jobs

import org.json.JSONArray
import org.json.JSONObject

/** Waiting sessions first, then most-recently-active. */
private val waitingFirst = compareByDescending<AgentSession> { it.state == SessionRunState.Waiting }
    .thenByDescending { it.lastActiveMs }

/** The running and waiting sessions, waiting first, then most-recently-active. */
val List<AgentSession>.runningAgents: List<AgentSession>
    get() = filter { it.state == SessionRunState.Running || it.state == SessionRunState.Waiting }
        .sortedWith(waitingFirst)

/**
 * All sessions, waiting first, each labelled with its machine. Labels appear only when some
 * session names a computer or some computer is unreached; otherwise no machine is shown.
 */
fun List<AgentSession>.workList(unreached: List<UnreachedComputer> = emptyList()): WorkList {
    // Sorting is stable, so ties on waiting and lastActiveMs keep input order.
    val ordered = sortedWith(waitingFirst)
    // One named computer or any unreached computer turns labels on for every row, so sessions
    // without a computer then show as YourAI.
    val any = ordered.any { it.computer.isNotEmpty() } || unreached.isNotEmpty()
    return WorkList(
        rows = ordered.map { s ->
            RunningWork(
                session = s,
                machine = when {
                    !any -> null
                    s.computer.isEmpty() -> RunningWork.Machine.YourAI
                    else -> RunningWork.Machine.Named(s.computer)
                },
            )
        },
        unreached = unreached,
    )
}

/** The value at [key] when it is a string, else null. */
internal fun JSONObject.str(key: String): String? = opt(key) as? String

/** A JSON number (Long/Int/Double) → Long, or null when absent/non-numeric. */
internal fun JSONObject.long(key: String): Long? = (opt(key) as? Number)?.toLong()

/** A JSON array of objects → the object list (non-objects skipped), or empty when absent. */
internal fun JSONObject.objects(key: String): List<JSONObject> {
    val arr = optJSONArray(key) ?: return emptyList()
    // optJSONObject gives null for non-objects and JSON null, so those entries drop out.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

/** The string entries of the array (others skipped), or empty when the array is null. */
internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    // JSON null and numeric entries are dropped, not converted to text.
    return (0 until length()).mapNotNull { opt(it) as? String }
}
