/*
 * Maps wire strings to number labels by exact match; of() turns any unrecognised string into
 * Unknown.
 */
package glass.relay.bridge.goals

enum class LoopNumberLabel(val wire: String) {
    Measured("measured"),
    Estimated("estimated"),
    Guessed("guessed"),
    Said("said"),
    Unknown("unknown");

    companion object {
        fun of(raw: String): LoopNumberLabel = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}
