package glass.relay.bridge.redeem

import glass.relay.bridge.account.Account
import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.account.AccountTransport
import glass.relay.bridge.account.HttpRequest
import glass.relay.bridge.onboarding.OnboardingHome
import java.util.concurrent.CancellationException

/**
 * The phone's side of redemption: calls the redemption endpoint on behalf
 * of the signed-in account.
 *
 * Every method reads the account's authorization first; a refused one is
 * turned into an outcome without any network call. When an outcome says
 * the stored session is no longer accepted, the account is told so.
 *
 * A receipt is persisted only once the outcome carries one with a
 * redemption time. The serial is never logged, only the outcome label.
 */
class RedeemClient(
    private val account: Account,
    private val transport: AccountTransport,
    private val url: String = "https://service.example/api/redeem",
    private val log: (String) -> Unit = {},
) {
    /**
     * @param request what to redeem and where to home it.
     * @return the settled outcome.
     */
    suspend fun redeem(request: RedeemRequest): RedeemOutcome {
        // Authorization is read on every call rather than held, so a sign-out or refresh between
        // calls takes effect on the next one. A refused authorization becomes the outcome and no
        // request is sent.
        val outcome = when (val auth = RedeemAuthorization.of(account.authorization())) {
            is RedeemAuthorization.Refused -> auth.outcome
            is RedeemAuthorization.Send -> {
                send(auth.header, request.jsonBody())
                    .fold(
                        onSuccess = { RedeemOutcome.of(it.status, it.headers, it.body) },
                        onFailure = { RedeemOutcome.of(it) },
                    )
            }
        }
        log("redeem: ${outcome.logLabel}")
        // Only this method clears the stored session; the other three calls map their outcomes
        // without telling the account.
        if (outcome.clearsStoredSession) {
            account.rejectedAsUnauthorized()
        }
        outcome.receipt?.let { r ->
            val stamp = r.redeemedAt
            // A receipt without a redemption time is left unrecorded, though the outcome still
            // carries it back to the caller.
            if (stamp != null) {
                account.record(
                    AccountSession.Receipt(r.serial.text, stamp, r.home)
                )
            }
        }
        return outcome
    }

    /**
     * Point a claimed pair at a home.
     */
    suspend fun chooseHome(home: OnboardingHome): HomeChoice.Outcome {
        // Same flow as redeem, but its outcome has no receipt or session effect here, and only its
        // class name is logged.
        val outcome = when (val auth = RedeemAuthorization.of(account.authorization())) {
            is RedeemAuthorization.Refused -> HomeChoice.of(auth.outcome)
            is RedeemAuthorization.Send -> {
                send(auth.header, HomeChoice.requestBody(home))
                    .fold(
                        onSuccess = { HomeChoice.of(it.status, it.body) },
                        onFailure = { HomeChoice.of(it) },
                    )
            }
        }
        log("home: ${outcome::class.simpleName}")
        return outcome
    }

    /**
     * Redeem from a retailer order. The request body comes from
     * [OrderCode.requestBody]. Logs only the stable outcome label.
     */
    suspend fun fromOrder(
        tz: String? = RedeemRequest.deviceZone(),
    ): OrderCode.Outcome {
        val outcome = when (val auth = RedeemAuthorization.of(account.authorization())) {
            is RedeemAuthorization.Refused -> OrderCode.of(auth.outcome)
            is RedeemAuthorization.Send -> {
                // The zone defaults to the device's own zone, read when the call is made.
                send(auth.header, OrderCode.requestBody(tz))
                    .fold(
                        onSuccess = { OrderCode.of(it.status, it.headers, it.body) },
                        onFailure = { OrderCode.of(it) },
                    )
            }
        }
        log("from order: ${outcome.logLabel}")
        outcome.receipt?.let { r ->
            val stamp = r.redeemedAt
            if (stamp != null) {
                account.record(AccountSession.Receipt(r.serial.text, stamp, r.home))
            }
        }
        return outcome
    }

    /**
     * Ask the backend to mail this account its install command.
     * Logs only the outcome label.
     */
    suspend fun mailInstallLine(): InstallMail.Outcome {
        // The body is a fixed operation marker and carries no account data; the authorization
        // header identifies the account.
        val outcome = when (val auth = RedeemAuthorization.of(account.authorization())) {
            is RedeemAuthorization.Refused -> InstallMail.of(auth.outcome)
            is RedeemAuthorization.Send -> send(auth.header, "{\"op\":\"install_command\"}")
                .fold(
                    onSuccess = { InstallMail.of(it.status, it.body) },
                    onFailure = { InstallMail.of(it) },
                )
        }
        log("install line: ${outcome::class.simpleName}")
        return outcome
    }

    // Failures come back as a Result so each caller maps them to its own outcome type instead of
    // letting them escape.
    private suspend fun send(header: String, body: String): Result<Answer> = try {
        val reply = transport.send(
            HttpRequest(
                method = "POST",
                url = url,
                headers = mapOf(
                    "Authorization" to header,
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                ),
                body = body,
            )
        )
        Result.success(Answer(reply.status, reply.headers, reply.body))
    } catch (e: CancellationException) {
        // Cooperative cancellation must propagate, not be swallowed into a result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Keeps only status, headers and body of the reply, so the outcome mappers depend on nothing
    // else from the transport.
    private data class Answer(
        val status: Int,
        val headers: Map<String, String>,
        val body: String,
    )
}
