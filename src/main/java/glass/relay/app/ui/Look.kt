package glass.relay.app.ui

/** Whether to show a frame, hide it, or keep what is shown. */
sealed class Look {
    /**
     * Only Show carries a frame; Hide and Keep carry none.
     */
    class Show(val frame: BrowserFrame) : Look()
    object Hide : Look()
    object Keep : Look()
}
