package glass.relay.bridge.report

import glass.relay.bridge.account.Account
import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.AccountFault
import glass.relay.bridge.account.AccountTransport
import glass.relay.bridge.account.Authorization
import java.util.concurrent.CancellationException

/**
 * Sends a report on an assistant answer to the ledger's `ai_reports`, as the signed-in account.
 *
 * Without a session nothing is sent and the outcome is [AiReportOutcome.SignedOut]. A refused
 * token is refreshed once and the report sent again ([AiReport.step]).
 */
class AiReportService(
    private val endpoint: AccountEndpoint?,
    private val account: Account,
    private val transport: AccountTransport,
    private val boxId: () -> String? = { null },
    private val appVersion: String? = null,
    private val log: (String) -> Unit = {},
) {
    /** Reports [subject] for [reason], with the person's [note] when there is one. */
    suspend fun report(subject: AiReportSubject, reason: AiReportReason, note: String?): AiReportOutcome {
        val where = endpoint ?: return done(AiReportOutcome.Failed(null))
        val body = AiReport.body(subject, reason, note, boxId(), appVersion)
        var authorization = account.authorization()
        var retried = false
        while (true) {
            val bearer = when (val held = authorization) {
                is Authorization.Bearer -> held
                Authorization.SignedOut -> return done(AiReportOutcome.SignedOut)
                is Authorization.Refused -> return done(
                    if (held.fault == AccountFault.SessionRevoked) AiReportOutcome.SignedOut else AiReportOutcome.Failed(null),
                )
            }
            val reply = try {
                transport.send(AiReport.insert(where, bearer.token, body))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return done(AiReportOutcome.Failed(null))
            }
            when (AiReport.step(reply.status, retried)) {
                AiReportStep.Sent -> return done(AiReportOutcome.Sent)
                AiReportStep.Failed -> return done(AiReportOutcome.Failed(reply.status))
                AiReportStep.RefreshAndRetry -> {
                    retried = true
                    authorization = account.refreshed()
                }
            }
        }
    }

    /** The same report with the comment typed on the sheet. */
    suspend fun send(subject: AiReportSubject, reason: AiReportReason, comment: String): AiReportOutcome =
        report(subject, reason, comment)

    private fun done(outcome: AiReportOutcome): AiReportOutcome {
        // Only the outcome is logged, never the answer or the note.
        log("ai report: ${outcome.logName}")
        return outcome
    }
}
