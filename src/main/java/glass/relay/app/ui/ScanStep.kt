package glass.relay.app.ui

/** Which page of the scanning screen is showing, and what for. */
internal sealed class ScanStep {
    /** Before the scan starts. */
    data object Ready : ScanStep()

    /** Camera on, taking the shot at [index]. */
    data class Shot(val index: Int) : ScanStep()

    /** The shots are being sent. */
    data object Sending : ScanStep()

    /** Waiting for the score. */
    data object Scoring : ScanStep()

    /** The result. */
    data object Done : ScanStep()

    /** The scan failed; [sentence] says what went wrong. */
    data class Failed(val sentence: String) : ScanStep()
}
