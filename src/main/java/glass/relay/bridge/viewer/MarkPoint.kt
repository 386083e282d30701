package glass.relay.bridge.viewer

/** A point on the marked frame, in the frame's own units (dp on the phone). */
data class MarkPoint(val x: Double, val y: Double)
