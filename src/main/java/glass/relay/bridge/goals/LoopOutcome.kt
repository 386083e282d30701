/*
 * Maps wire strings to outcomes, with unrecognised ones becoming Unknown; choices lists the three
 * real outcomes without Unknown.
 */
package glass.relay.bridge.goals

enum class LoopOutcome(val wire: String) {
    Done("done"),
    Partly("partly"),
    Not("not"),
    Unknown("unknown");

    companion object {
        val choices: List<LoopOutcome> = listOf(Done, Partly, Not)
        fun of(raw: String): LoopOutcome = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}
