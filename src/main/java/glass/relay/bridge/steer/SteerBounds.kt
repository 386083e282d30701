package glass.relay.bridge.steer

/**
 * A control's frame: its left, top, right and bottom edges.
 */
data class SteerBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
