package glass.relay.bridge.day

/**
 * KeptByYourAI and Bar carry no data, so each is a single object.
 */
sealed class ViewerCaption {
    /** The file size in bytes, or null when unknown. */
    data class Size(val bytes: Long?) : ViewerCaption()

    object KeptByYourAI : ViewerCaption()

    object Bar : ViewerCaption()
}
