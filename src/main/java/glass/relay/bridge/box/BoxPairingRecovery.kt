package glass.relay.bridge.box

import glass.relay.bridge.account.HttpReply
import glass.relay.bridge.account.HttpRequest
import org.json.JSONObject

/**
 * Fetches this account's pairing from the account service and turns the reply into a [PairingLink].
 *
 * Stateless: building the request and reading the reply are pure functions, and the caller performs
 * the call.
 */
object BoxPairingRecovery {

    /** Where the account service listens. */
    const val HOST = "https://pairing-service.example"

    const val PATH = "/v1/pairing"

    /** The ways one attempt can fail to yield a pairing. */
    enum class Refusal(
        /** Whether asking again is worth anything. */
        val worthRetrying: Boolean,
    ) {
        /** 401/403: this glass is not signed in, or its session has lapsed. */
        NotSignedIn(worthRetrying = false),

        /** 404: signed in, but there is no box for this account. */
        NoBox(worthRetrying = false),

        /** 429: the endpoint is rate-limited. */
        TooSoon(worthRetrying = true),

        /** Any other status. */
        Unavailable(worthRetrying = true),

        /** A 200 whose body lacks a usable box id, token or relay URL. */
        Unreadable(worthRetrying = false),
    }

    sealed class Outcome {
        /** A pairing was returned. */
        data class Link(val link: PairingLink) : Outcome()

        data class Refused(val refusal: Refusal) : Outcome()
    }

    /**
     * Whether a fetched [link] may overwrite the current pairing: always when nothing is paired,
     * otherwise only when it names the box already paired.
     */
    fun mayReplace(paired: String?, link: PairingLink): Boolean =
        paired.orEmpty().trim().let { it.isEmpty() || it == link.boxId }

    /**
     * Whether we may discard our existing box and token: only while paired, and only when both this
     * fetch and the directory lookup say that there is no box for this account.
     */
    fun forgets(paired: String?, refusal: Refusal, directory: BoxLookup): Boolean =
        !paired.isNullOrBlank() &&
            refusal == Refusal.NoBox &&
            directory is BoxLookup.Refused &&
            directory.fault == BoxDirectoryFault.NoBoxYet

    /** The request this fetch makes, or null without a credential. */
    fun request(bearer: String): HttpRequest? {
        // Surrounding whitespace is removed so the header never reads "Bearer " followed by
        // spaces.
        val token = bearer.trim()
        if (token.isEmpty()) return null
        return HttpRequest(
            method = "POST",
            url = "$HOST$PATH",
            headers = mapOf(
                "Authorization" to "Bearer $token",
                "Accept" to "application/json",
            ),
            null,
        )
    }

    fun link(reply: HttpReply): Outcome = link(reply.status, reply.body)

    /**
     * Any status not listed, including other 2xx codes, maps to Unavailable, which is marked worth
     * retrying.
     */
    fun link(status: Int, body: String): Outcome = when (status) {
        200 -> linkOf(body)
        401, 403 -> Outcome.Refused(Refusal.NotSignedIn)
        404 -> Outcome.Refused(Refusal.NoBox)
        429 -> Outcome.Refused(Refusal.TooSoon)
        else -> Outcome.Refused(Refusal.Unavailable)
    }

    private fun linkOf(body: String): Outcome {
        // A malformed body or one that is not a JSON object throws here and becomes Unreadable
        // instead of escaping to the caller.
        val reply = try {
            JSONObject(body)
        } catch (_: Exception) {
            return Outcome.Refused(Refusal.Unreadable)
        }
        // A non-string value, such as a numeric box id, is treated the same as a missing one.
        val boxId = (reply.opt("box_id") as? String)?.trim() ?: ""
        val token = (reply.opt("token") as? String)?.trim() ?: ""
        val relayUrl = (reply.opt("relay_url") as? String)?.trim() ?: ""
        // All three fields are required; a reply missing any one of them yields no partial
        // pairing.
        if (boxId.isEmpty() || token.isEmpty() || relayUrl.isEmpty()) return Outcome.Refused(Refusal.Unreadable)
        // Reduced to the bare host: scheme and surrounding slashes removed.
        val host = relayUrl
            .removePrefix("wss://").removePrefix("ws://")
            .removePrefix("https://").removePrefix("http://")
            .trim('/')
        if (host.isEmpty()) return Outcome.Refused(Refusal.Unreadable)
        return Outcome.Link(PairingLink(relayHost = host, boxId = boxId, token = token))
    }
}
