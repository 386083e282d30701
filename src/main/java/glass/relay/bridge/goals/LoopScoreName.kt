/*
 * Ties each score name to its wire string; of compares case-sensitively, so null or any unmatched
 * text yields Unknown.
 */
package glass.relay.bridge.goals

enum class LoopScoreName(val wire: String) {
    Progress("progress"),
    Direction("direction"),
    Execution("execution"),
    Energy("energy"),
    Alignment("alignment"),
    Allocation("allocation"),
    Time("time"),
    Focus("focus"),
    Moves("moves"),
    FollowThrough("follow_through"),
    Consistency("consistency"),
    Courage("courage"),
    /**
     * of excludes this entry from matching and returns it only as the fallback.
     */
    Unknown("unknown");

    companion object {
        /** An unknown name maps to Unknown, never an error. */
        fun of(raw: String?): LoopScoreName =
            values().firstOrNull { it.wire == raw && it != Unknown } ?: Unknown
    }
}
