/*
 * Six platforms, each with its wire string; of maps a string back, returning null for null or
 * unknown input.
 */
package glass.relay.bridge.diagnostics

enum class AppEventPlatform(val wire: String) {
    Ios("ios"),
    Android("android"),
    Mac("mac"),
    Console("console"),
    Windows("windows"),
    Box("box");

    companion object {
        private val byWire = entries.associateBy { it.wire }

        fun of(wire: String?): AppEventPlatform? = if (wire == null) null else byWire[wire]
    }
}
