package glass.relay.bridge.report

/**
 * The one reason picked for a report.
 *
 * The `wire` strings are the values sent as `reason` in the request body.
 */
enum class AiReportReason(val wire: String) {
    /**
     * Renaming a constant is harmless; changing a wire string changes what is sent.
     */
    Offensive("offensive"),
    Harmful("harmful"),
    Wrong("wrong"),
    Other("other"),
}
