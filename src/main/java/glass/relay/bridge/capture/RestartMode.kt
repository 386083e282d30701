package glass.relay.bridge.capture

/**
 * Which parts of the service run: capture, wake, both or neither.
 */
enum class RestartMode(val capture: Boolean, val wake: Boolean) {
    Capture(capture = true, wake = false),
    CaptureAndWake(capture = true, wake = true),
    WakeOnly(capture = false, wake = true),
    Nothing(capture = false, wake = false);

    companion object {
        /** Every on/off combination has exactly one configuration. */
        fun of(captureEnabled: Boolean, wakeWanted: Boolean): RestartMode = when {
            // Both-true must be tested first; otherwise the captureEnabled branch would catch it
            // and CaptureAndWake could never be returned.
            captureEnabled && wakeWanted -> CaptureAndWake
            captureEnabled -> Capture
            wakeWanted -> WakeOnly
            else -> Nothing
        }
    }
}
