/*
 * Checks a link token's shape, sends the link request through the transport, and turns the reply,
 * or any thrown error other than cancellation, into an outcome. OpenLink.decide then picks a
 * decision from that outcome and the session. An adoption in the decision is applied to the
 * account. If it does not end SignedIn, the decision becomes a TryAgain notice.
 */
package glass.relay.bridge.account

import glass.relay.bridge.redeem.OrderCode
import glass.relay.bridge.redeem.RedeemRequest
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Opens a link token and carries out the resulting decision on the account.
 */
class OpenLinkClient(
    private val account: Account,
    private val transport: AccountTransport,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {

    suspend fun open(
        token: String,
        tz: String? = RedeemRequest.deviceZone(),
        language: String = Locale.getDefault().toLanguageTag(),
    ): Result {
        // The session is read once, so the request and the decision both use the same value.
        val session = account.session
        val outcome = if (!OpenLink.isToken(token)) {
            OpenLink.Outcome.Malformed
        } else {
            try {
                val request = OpenLink.request(token, tz, OpenLink.signedInAs(session), language)
                val reply = transport.send(request)
                OpenLink.of(reply.status, reply.body, now())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                OpenLink.of(e)
            }
        }
        var decision = OpenLink.decide(outcome, session)
        decision.adopt?.let { adopted ->
            val applied = account.adopt(adopted)
            if (applied !is SignInOutcome.SignedIn) {
                // The whole decision is replaced, so the receipt and contact handling below
                // follows the new decision's values.
                decision = OpenLink.Decision(
                    notice = OpenLink.Notice.TryAgain,
                )
            }
        }
        val opened = outcome as? OpenLink.Outcome.Opened
        val receipt = opened?.receipt
        if (decision.recordReceipt && receipt != null) {
            val redeemedAt = receipt.redeemedAt
            // A receipt without redeemedAt is not recorded, but the phone and owner name are still
            // returned.
            if (redeemedAt != null) {
                account.record(
                    AccountSession.Receipt(
                        serial = receipt.serial.text,
                        redeemedAt = redeemedAt,
                        home = receipt.home,
                    ),
                )
            }
        }
        log("open link: ${outcome.logLabel}, $decision")
        return Result(
            outcome = outcome,
            decision = decision,
            phone = if (decision.recordReceipt) opened?.phone else null,
            ownerName = if (decision.recordReceipt) opened?.ownerName else null,
        )
    }

    data class Result(
        val outcome: OpenLink.Outcome,
        val decision: OpenLink.Decision,
        val phone: String?,
        val ownerName: String?,
    ) {

        /**
         * Built from phone and ownerName, which are null unless the decision records the receipt.
         */
        val toKeep: Map<String, String> get() = OrderCode.toKeep(phone, ownerName)

        override fun toString(): String = "OpenLinkClient.Result(${outcome.logLabel}, $decision)"
    }
}
