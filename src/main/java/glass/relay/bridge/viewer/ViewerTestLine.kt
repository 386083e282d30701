package glass.relay.bridge.viewer

/**
 * The test line the widget shows: tests not run yet, tests passed,
 * a plain description of the outcome, or tests failed.
 */
sealed class ViewerTestLine {
    data object NotTested : ViewerTestLine()
    data object Tested : ViewerTestLine()
    /**
     * Carries free text in place of a fixed passed or failed outcome.
     */
    data class Said(val how: String) : ViewerTestLine()
    data object Failed : ViewerTestLine()
}
