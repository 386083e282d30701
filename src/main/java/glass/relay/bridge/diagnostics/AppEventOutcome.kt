/*
 * Seven record outcomes, each with its wire string; of maps a string back, returning null for null
 * or unrecognised input.
 */
package glass.relay.bridge.diagnostics

enum class AppEventOutcome(val wire: String) {
    Ok("ok"),
    Refused("refused"),
    Failed("failed"),
    Cancelled("cancelled"),
    Timeout("timeout"),
    Skipped("skipped"),
    Later("later");

    companion object {
        private val byWire = entries.associateBy { it.wire }

        fun of(wire: String?): AppEventOutcome? = if (wire == null) null else byWire[wire]
    }
}
