package glass.relay.bridge

/** Battery snapshot: charge level in percent and whether it is charging. */
data class BatteryStatus(val percent: Int, val charging: Boolean)
