/*
 * Floor kinds, each tied to a wire word. of maps null or any unrecognised word to Unknown.
 */
package glass.relay.bridge.goals

enum class LoopFloorKind(val wire: String) {
    Sleep("sleep"),
    Runway("runway"),
    Health("health"),
    People("people"),
    Reputation("reputation"),
    Law("law"),
    Other("other"),
    Unknown("unknown");

    companion object {
        fun of(raw: String?): LoopFloorKind = entries.firstOrNull { it.wire == raw } ?: Unknown

        /**
         * Lists every kind except Unknown, and is recomputed on each read.
         */
        val choices: List<LoopFloorKind>
            get() = entries.filter { it != Unknown }
    }
}
