package glass.relay.bridge.conversation

import java.net.URI
import org.json.JSONObject

/**
 *  Checks approval links and routes card presses.
 *
 *  A secret card never echoes a secret value: its sign-in payload is never printed.
 */
object BoxAsk {
    /**
     *  The trimmed string only when it carries the https scheme and a host, and no user
     *  info; null otherwise. The scheme is case-blind and the host is required, and any
     *  credential part refuses the link.
     */
    fun https(link: String?): String? {
        if (link == null || link.isBlank()) return null
        val uri = try {
            URI(link.trim())
        } catch (e: Exception) {
            return null
        }
        if (!"https".equals(uri.scheme, ignoreCase = true)) return null
        val host = uri.host
        if (host.isNullOrEmpty() || uri.rawUserInfo != null) return null
        // The trimmed input is returned as given, not re-rendered from the parsed URI.
        return link.trim()
    }

    /**
     *  The typed card an approval payload carries, or null for a legacy approval with no
     *  card or an empty one.
     */
    fun card(payload: Any?): String? {
        val fields = payload as? JSONObject ?: return null
        return (fields.opt("card") as? String)?.takeIf { it.isNotEmpty() }
    }

    /**
     *  Whether an approval raises the approval sheet: the negation of [card] presence, so
     *  only an approval without a card raises one.
     */
    fun raisesSheet(payload: Any?): Boolean = card(payload) == null

    /**
     *  Routes a press to an answer or to a sign-in. An allow_once on a secret intent with
     *  fields signs in with the sealed form when the card is live and the intent answerable,
     *  and is refused otherwise or when the form yields no payload; every other press answers.
     */
    fun route(
        card: Card,
        press: CardPress,
        now: Long,
    ): Route {
        val intent = card.intent
        // Only an allow_once on the intent control can reach sign-in. A deny or a press on another
        // control answers normally.
        if (press.control != "intent" || press.decision != "allow_once" ||
            intent == null
        ) {
            return Route.Answer
        }
        // A secret card's allow_once takes the separate sign-in path, never the ordinary answer route.
        if (intent.kind != "secret" || intent.fields.isEmpty()) return Route.Answer
        // An allow_once past its window is refused, nothing rides.
        if (!card.isLive(now) || !intent.answerable(now)) return Route.Refused
        // Only secret text values enter the form.
        val values = press.values
            .mapNotNull { (key, value) -> (value as? SecretText)?.let { key to it } }
            .toMap()
        // When the form yields no payload, the press is refused rather than answered, so a secret
        // press never falls through to the ordinary answer.
        val payload = SignInForm(values).payload(intent) ?: return Route.Refused
        return Route.SignIn(payload)
    }

    /** What a press routes to. */
    sealed class Route {
        /** Answer the card. */
        data object Answer : Route()

        /** Sign in with the sealed form. [payload] is never printed. */
        class SignIn(val payload: JSONObject) : Route() {
            /**
             * SignIn is not a data class and overrides toString, so logging a route never prints
             * the payload.
             */
            override fun toString(): String = "SignIn(•••)"
        }

        /** No route: the press is refused. */
        data object Refused : Route()
    }
}
