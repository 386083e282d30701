package glass.relay.bridge.report

/**
 * How one report submission ended; [logName] is the form written to logs.
 */
sealed class AiReportOutcome(val logName: String) {
    /**
     * Failed(null) logs as failed:none; Failed(403) as failed:403.
     */
    data class Failed(val status: Int?) : AiReportOutcome("failed:${status ?: "none"}")

    data object Sent : AiReportOutcome("sent")

    data object SignedOut : AiReportOutcome("signedOut")
}
