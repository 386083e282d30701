package glass.relay.bridge.viewer

/** What the frame's title shows: a viewer kind or plain text. */
sealed class ViewerTitle {
    data class Kind(val kind: ViewerKind) : ViewerTitle()
    /**
     * Plain text stands in the title where no viewer kind is shown.
     */
    data class Said(val text: String) : ViewerTitle()
}
