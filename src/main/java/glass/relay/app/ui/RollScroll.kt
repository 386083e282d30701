package glass.relay.app.ui

/** Roll scroll target: a [top] offset and the row [pitch]. */
internal data class RollScroll(val top: Double, val pitch: Double)
