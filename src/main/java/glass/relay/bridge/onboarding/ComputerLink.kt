package glass.relay.bridge.onboarding

import glass.relay.bridge.account.AccountTransport
import glass.relay.bridge.account.Authorization
import glass.relay.bridge.account.HttpReply
import glass.relay.bridge.account.HttpRequest
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * Asks the backend to e-mail the signed-in member a setup link for the computer
 * named by her [ComputerAnswer].
 */
object ComputerLink {

    /** The localization key of the line shown once the link is sent. */
    const val SENT_LINE_KEY: String = "setup_computer_link_sent"

    /**
     * Queued does not count as sent for saysSent; only Sent and AlreadySent do.
     */
    sealed class Outcome {
        /**
         * @property to the address the server says it sent to, or null if it did
         *   not say.
         */
        data class Sent(val to: String?) : Outcome()

        /** The server accepted the request but has not sent the link yet. */
        data object Queued : Outcome()

        /** The link was already sent. */
        data object AlreadySent : Outcome()

        /** @property refusal the backend's code. */
        data class Refused(val refusal: Refusal) : Outcome()

        /** Whether the member can be told the link was sent. */
        val saysSent: Boolean get() = this is Sent || this === AlreadySent

        /** The name recorded for this outcome: [Refusal.wire] for a refusal. */
        val journalName: String get() = when (this) {
            is Sent -> "sent"
            Queued -> "queued"
            AlreadySent -> "already_sent"
            is Refused -> refusal.wire
        }
    }

    /** The backend's verdict, with its name on the wire kept in `wire`. */
    enum class Refusal(val wire: String) {
        /** 401 or 403. */
        SIGNED_OUT("signed_out"),

        /** 409. */
        NO_ADDRESS("no_address"),

        /** 422. */
        UNDELIVERABLE("undeliverable"),

        /** 429. */
        RATE_LIMITED("rate_limited"),

        /** 400. */
        INVALID("invalid"),

        /** Any other status, or the request could not be carried at all. */
        UNAVAILABLE("unavailable"),

        /** A 200 whose body we could not read. */
        UNREADABLE("unreadable"),
    }

    /** Why the link is requested, sent as `why`. */
    enum class Why(val wire: String) {
        /**
         * send always passes STEP, the default.
         */
        STEP("step"),
        NOT_NOW("not_now"),
        REMINDER("reminder"),
    }

    /** Path of the endpoint. */
    const val PATH: String = "/api/computer-link"

    /**
     * The request, or null when there is nothing to send it for: no token, or a
     * [ComputerAnswer] with [ComputerAnswer.sendsLink] false.
     */
    fun request(
        accessToken: String,
        which: ComputerAnswer,
        why: Why = Why.STEP,
        language: String? = null,
    ): HttpRequest? {
        // Trimming makes a whitespace-only token count as none, and the header carries the trimmed
        // token.
        val token = accessToken.trim()
        if (token.isEmpty() || !which.sendsLink) return null
        // A language that starts with "fr" after trimming and lowercasing gives "fr". For example,
        // "FR-CA" gives "fr", while null or "de" gives "en".
        val locale = if (language?.trim()?.lowercase(Locale.ROOT)?.startsWith("fr") == true) "fr" else "en"
        return HttpRequest(
            method = "POST",
            url = "https://service.example" + PATH,
            headers = mapOf(
                "Authorization" to "Bearer $token",
                "Content-Type" to "application/json",
                "Accept" to "application/json",
            ),
            body = JSONObject()
                .put("which", which.wire)
                .put("why", why.wire)
                .put("lang", locale)
                .toString(),
        )
    }

    /** The verdict for an answered request. Never throws. */
    fun outcome(status: Int, body: String): Outcome {
        // A body that is not JSON becomes null here. Only a 200 reads the body, and then it counts
        // as UNREADABLE.
        val json = try { JSONObject(body) } catch (_: Exception) { null }
        // For a sent link, a missing, JSON-null or blank "to" gives Sent with a null address.
        return when (status) {
            // A 200 whose status we do not know is unreadable.
            200 -> when (json?.optString("status")) {
                "sent" -> Outcome.Sent(
                    to = if (json!!.isNull("to")) null else json.optString("to").trim().takeIf { it.isNotEmpty() },
                )
                "already_sent" -> Outcome.AlreadySent
                else -> Outcome.Refused(Refusal.UNREADABLE)
            }

            // Accepted, but not yet delivered.
            202 -> Outcome.Queued

            // A status not listed here, including 201 or 204, becomes UNAVAILABLE.
            403, 401 -> Outcome.Refused(Refusal.SIGNED_OUT)
            409 -> Outcome.Refused(Refusal.NO_ADDRESS)
            422 -> Outcome.Refused(Refusal.UNDELIVERABLE)
            429 -> Outcome.Refused(Refusal.RATE_LIMITED)
            400 -> Outcome.Refused(Refusal.INVALID)

            else -> Outcome.Refused(Refusal.UNAVAILABLE)
        }
    }

    /**
     * Performs the send.
     *
     * Never throws except on cancellation: [Refusal.SIGNED_OUT] when there is no bearer token to send,
     * [Refusal.UNAVAILABLE] when the transport fails.
     */
    suspend fun send(
        transport: AccountTransport,
        credentials: suspend () -> Authorization,
        which: ComputerAnswer,
        language: String?,
    ): Outcome {
        // A missing bearer and a null request both yield SIGNED_OUT; the request is null for a
        // blank token or for an answer such as NO_COMPUTER that sends no link.
        val bearer = credentials() as? Authorization.Bearer
            ?: return Outcome.Refused(Refusal.SIGNED_OUT)
        val request = request(bearer.token, which, language = language)
            ?: return Outcome.Refused(Refusal.SIGNED_OUT)
        return try {
            // Any Exception from the transport other than cancellation becomes UNAVAILABLE.
            val reply: HttpReply = transport.send(request)
            outcome(reply.status, reply.body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Outcome.Refused(Refusal.UNAVAILABLE)
        }
    }
}
