package glass.relay.bridge.day

import glass.relay.bridge.glasses.AIGlassesUplink

/**
 * WHICH audio route a cached opus file carries: a CALL recording or a live
 * STREAM feed.
 */
enum class ArchiveRoute(val wire: String) {
    /**
     * These wire strings are written into filenames, so renaming one makes ofName reject every
     * file already cached under it.
     */
    Call("call"),
    Ble("ble"),
    ;

    companion object {
        fun of(uplink: AIGlassesUplink): ArchiveRoute = when (uplink) {
            AIGlassesUplink.Call -> Call
            AIGlassesUplink.Stream -> Ble
        }

        /** `<stamp>-call.opus` → the route; null for a name not this shape. */
        fun ofName(name: String): ArchiveRoute? {
            val base = name.removeSuffix(".opus")
            // The route follows the last dash, so a dash inside the base does not break parsing.
            val dash = base.lastIndexOf('-')
            if (dash < 0) return null
            val wire = base.substring(dash + 1)
            return entries.firstOrNull { it.wire == wire }
        }
    }
}
