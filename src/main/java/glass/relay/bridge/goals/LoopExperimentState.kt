/*
 * Experiment states, each tied to a wire word. of matches exactly, case included, and maps any
 * other word to Unknown.
 */
package glass.relay.bridge.goals

enum class LoopExperimentState(val wire: String) {
    Proposed("proposed"),
    Running("running"),
    Kept("kept"),
    Reverted("reverted"),
    Stopped("stopped"),
    Dismissed("dismissed"),
    Unknown("unknown");

    companion object {
        fun of(raw: String): LoopExperimentState = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}
