package glass.relay.bridge.goals

/** A confidence level and its wire word. */
enum class LoopConfidence(val wire: String) {
    /**
     * Unknown's wire word can be written out but is never matched back on read.
     */
    Low("low"), Medium("medium"), High("high"), Unknown("unknown");

    companion object {
        /** An unrecognised confidence, including `unknown` itself, is [Unknown]. */
        fun of(raw: String): LoopConfidence = entries.firstOrNull { it.wire == raw && it != Unknown } ?: Unknown
    }
}
