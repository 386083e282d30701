package glass.relay.bridge

/**
 * Worn/recording/battery/charging state of the glasses, plus the optional
 * [Features] when they are present.
 */
data class CaptureSnapshot(
    val worn: Boolean = false,
    val recording: Boolean = false,
    val batteryPercent: Int? = null,
    val charging: Boolean = false,
    val features: Features? = null,
)
