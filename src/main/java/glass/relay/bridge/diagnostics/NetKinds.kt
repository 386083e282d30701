package glass.relay.bridge.diagnostics

/**
 * Maps a network's transports and its internet flag to one of the coarse link classes.
 */
object NetKinds {
    const val WIFI = "wifi"
    const val CELL = "cell"
    const val WIRED = "wired"
    const val NONE = "none"

    fun of(wifi: Boolean, cellular: Boolean, ethernet: Boolean, hasInternet: Boolean = true): String = when {
        !hasInternet -> NONE
        ethernet -> WIRED
        wifi -> WIFI
        cellular -> CELL
        else -> NONE
    }
}
