package glass.relay.app.ui

/**
 * Dismiss decision for the full-screen job frame: closes the screen once its
 * frame is no longer available.
 */
internal fun closeIfFrameMissing(frame: BrowserFrame?, onClose: () -> Unit) {
    // Runs onClose on every call with a null frame; nothing guards repeats.
    if (frame == null) {
        onClose()
    }
}
