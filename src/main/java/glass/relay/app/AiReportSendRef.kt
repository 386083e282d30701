package glass.relay.app

import glass.relay.bridge.report.AiReportOutcome
import glass.relay.bridge.report.AiReportReason
import glass.relay.bridge.report.AiReportService
import glass.relay.bridge.report.AiReportSubject

/** Operator invoke(subject, reason, comment) -> sends a report and resolves with its outcome. */
class AiReportSendRef(private val service: AiReportService) {
  /**
   * Suspends until the service answers; an empty comment is still sent unchanged.
   */
  suspend operator fun invoke(
    subject: AiReportSubject,
    reason: AiReportReason,
    comment: String,
  ): AiReportOutcome = service.send(subject, reason, comment)
}
