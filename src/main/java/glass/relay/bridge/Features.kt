package glass.relay.bridge

/** Optional features supported by the glasses. */
data class Features(
    val localRecording: Boolean,
    val wifiAp: Boolean,
    val livePreview: Boolean,
    val voiceWakeup: Boolean,
    val wearDetection: Boolean,
)
