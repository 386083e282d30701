package glass.relay.bridge.report

/** What one reply to a report entitles the sender to do next; see [AiReport.step]. */
enum class AiReportStep {
    /** The report landed. */
    Sent,

    /** The token was refused once: refresh it and send again. */
    RefreshAndRetry,

    /** Give up. */
    Failed,
}
