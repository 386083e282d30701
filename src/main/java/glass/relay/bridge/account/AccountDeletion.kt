package glass.relay.bridge.account

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLHandshakeException

import org.json.JSONObject

/**
 * Account deletion: a `DELETE` to [PATH] authenticated by a bearer token carried in the
 * `Authorization` header, and the mapping of the server's answer to what the person is told.
 */
object AccountDeletion {
    /** The account-authenticated deletion endpoint. */
    const val PATH = "/api/account-delete"

    /** Time allowed for a deletion request, in milliseconds. */
    const val TIMEOUT_MS = 60_000

    /**
     * Build the deletion request, or null when there is no token to send. The credential travels in
     * a header rather than the URL.
     */
    fun request(bearer: String, host: String = AccountEndpoint.SITE_URL): HttpRequest? {
        val token = bearer.trim()
        if (token.isEmpty()) return null
        return HttpRequest(
            method = "DELETE",
            url = host + PATH,
            headers = mapOf(
                "Authorization" to "Bearer $token",
                "Accept" to "application/json",
            ),
            null,
        )
    }

    /** Whether the response body reports that the Support subscription ended with the account. */
    fun membershipEnded(body: String): Boolean = runCatching {
        // Only a JSON boolean true counts. A string "true", a number or an unparsable body gives
        // false.
        JSONObject(body).opt("membership_cancelled") == true
    }.getOrDefault(false)

    /** What one deletion attempt means for the person asking. */
    sealed class Outcome {
        /** [boxTornDown] is the server's claim that the box was torn down. */
        data class Deleted(val boxTornDown: Boolean) : Outcome()
        data class Refused(val refusal: Refusal, val said: Said? = null) : Outcome()
    }

    /** One deletion attempt's outcome, and whether the Support subscription was ended with the account. */
    data class Result(
        val refusal: Refusal?,
        val said: Said? = null,
        /** Whether the server reported the membership as cancelled. */
        val membershipCancelled: Boolean = false,
    )

    const val NOT_CONFIRMED = "not_confirmed"

    /** Server state for a box that is gone while the account is still open. */
    const val STATE_BOX_GONE_ACCOUNT_OPEN = "box_gone_account_open"

    /** The server's own message, in English and French. */
    data class Said(val en: String?, val fr: String?) {
        /** What to say in the preferred language, falling back to English. */
        fun text(french: Boolean): String? =
            (if (french) fr?.takeIf { it.isNotBlank() } else null) ?: en?.takeIf { it.isNotBlank() }
    }

    /**
     * Map a response to something we can stand behind out loud.
     *
     * A `200` is only a deletion when its body says `deleted: true`. Any other status is a refusal:
     * the body's `state`, `error` and `membership_cancelled` fields pick a specific one, and its
     * `message`/`message_fr` are passed along as the server's words; otherwise the refusal follows
     * from the status.
     */
    fun outcome(status: Int, body: String): Outcome {
        if (status != 200) {
            val json = runCatching { JSONObject(body) }.getOrNull()
            // optString gives an empty string for a missing field, so blank messages become null.
            // Said is kept only if at least one language remains.
            val said = if (json == null) {
                null
            } else {
                Said(
                    json.optString("message").takeIf { it.isNotBlank() },
                    json.optString("message_fr").takeIf { it.isNotBlank() },
                ).takeIf { it.en != null || it.fr != null }
            }
            val state = json?.optString("state")
            // This is checked before anything else, and the server's message is dropped for this
            // refusal.
            if (state == STATE_BOX_GONE_ACCOUNT_OPEN) {
                // The box is gone but the account is still open.
                return Outcome.Refused(Refusal.BoxGoneAccountOpen)
            }

            // A gateway timeout or a not_confirmed error leaves the deletion's fate unknown, so
            // this check comes before membership_cancelled and the status mapping.
            if (status == 504 || json?.optString("error") == NOT_CONFIRMED) {
                // Neither a gateway timeout nor not_confirmed tells whether the deletion happened.
                return Outcome.Refused(Refusal.Unconfirmed, said)
            }
            if (json?.opt("membership_cancelled") == true) {
                return Outcome.Refused(Refusal.MembershipCancelled, said)
            }
            if (said != null) {
                return Outcome.Refused(byStatus(status), said)
            }
        }
        // A 200 is judged by its body alone. A non-200 with no recognised fields falls back to the
        // status mapping.
        return if (status == 200) parse(body) else Outcome.Refused(byStatus(status))
    }

    private fun byStatus(status: Int): Refusal = when {
        status == 401 || status == 403 -> Refusal.NotSignedIn
        status == 429 -> Refusal.TooSoon
        status == 503 -> Refusal.BoxStillStanding
        // 503 is matched above and 504 never reaches here, so this range maps the other 5xx codes,
        // such as 500 or 502, to Unconfirmed.
        status in 500..599 -> Refusal.Unconfirmed
        else -> Refusal.Unavailable
    }

    /** A real deletion response has `deleted: true`; anything else is unreadable. */
    private fun parse(body: String): Outcome {
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            // A 200 we cannot read is not a confirmation of anything.
            return Outcome.Refused(Refusal.Unreadable)
        }
        // deleted must be the boolean true. A missing field, false, or "true" as text is
        // Unreadable.
        if (json.opt("deleted") != true) return Outcome.Refused(Refusal.Unreadable)
        return Outcome.Deleted(boxTornDown = json.opt("box_torn_down") == true)
    }

    /**
     * Delete the signed-in member's account, and end their session — but only when the account is
     * actually gone.
     *
     * A refusal of any kind leaves the session intact.
     */
    suspend fun close(account: Account, transport: AccountTransport): Refusal? = closeDetailed(account, transport).refusal

    /** Like [close], but also returns the server's words and whether the membership ended. */
    suspend fun closeDetailed(account: Account, transport: AccountTransport): Result {
        // An authorization that is not a bearer token counts as not signed in, the same as a blank
        // token.
        val token = (account.authorization() as? Authorization.Bearer)?.token ?: return Result(Refusal.NotSignedIn)
        val request = request(token) ?: return Result(Refusal.NotSignedIn)
        // Cancellation is rethrown ahead of the general catch, so a cancelled coroutine is never
        // turned into a refusal.
        val reply = try {
            transport.send(request)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            // Only a failure showing the request never reached the server is Unavailable; any other
            // may have reached it and stays Unconfirmed.
            return Result(if (neverReached(failed)) Refusal.Unavailable else Refusal.Unconfirmed)
        }
        // The membership is reported as ended only alongside Unconfirmed. For other refusals the
        // flag stays false even if the body carries it.
        return when (val o = outcome(reply.status, reply.body)) {
            is Outcome.Deleted -> {
                // Only a confirmed deletion ends the session. Every refusal returns without
                // signing out.
                account.signOut()
                Result(null)
            }
            is Outcome.Refused -> Result(
                o.refusal,
                o.said,
                o.refusal == Refusal.Unconfirmed && membershipEnded(reply.body),
            )
        }
    }

    /** Whether [error] shows the request never reached the server. */
    fun neverReached(error: Throwable): Boolean = error is UnknownHostException ||
        error is ConnectException ||
        error is NoRouteToHostException ||
        error is SSLHandshakeException

    /**
     * Why a deletion was refused. Each carries the key of the sentence the shell speaks and whether
     * trying again is worthwhile.
     */
    enum class Refusal(val sentenceKey: String, val worthRetrying: Boolean) {
        NotSignedIn("delete_refused_sign_in", false),
        TooSoon("delete_refused_too_soon", true),
        BoxStillStanding("delete_refused_box", true),
        Unavailable("delete_refused_unavailable", true),
        Unreadable("delete_refused_unreadable", false),
        Unconfirmed("delete_refused_unconfirmed", true),
        Standing("delete_refused_standing", true),
        MembershipCancelled("delete_refused_cancelled", true),
        // The box is gone but the account is still open.
        BoxGoneAccountOpen("delete_refused_box_gone", false),
    }

}
