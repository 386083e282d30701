/*
 * Matches a wire string to WARM or COLD, or null when neither matches.
 */
package glass.relay.bridge.people

enum class Temperature(val wire: String) {
    WARM("warm"),
    COLD("cold");

    companion object {
        fun of(wire: String?): Temperature? = entries.firstOrNull { it.wire == wire }
    }
}
