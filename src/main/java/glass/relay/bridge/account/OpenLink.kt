package glass.relay.bridge.account

import glass.relay.bridge.redeem.OrderCode
import glass.relay.bridge.redeem.OwnerName
import glass.relay.bridge.redeem.RedeemOutcome
import glass.relay.bridge.redeem.RedeemReceipt
import glass.relay.bridge.redeem.RedeemRequest
import java.net.URI
import java.util.Locale
import org.json.JSONObject

/**
 * The sign-in link: a token read from a `relay:open` link or from the fragment of the site's
 * homepage, traded for an account by `POST /api/open`.
 */
object OpenLink {

    /** Whether [text] matches the token pattern. */
    fun isToken(text: String?): Boolean = text != null && text.matches(TOKEN)

    /** The token named in [text] by either link form, or null. */
    fun token(text: String?): String? {
        // Empty, overlong, or whitespace-bearing text is no link.
        val t = text?.trim()?.takeIf { it.isNotEmpty() && it.length <= 512 }
            ?.takeIf { incoming -> incoming.none { char -> char.isWhitespace() } }
            ?: return null
        val u = runCatching { URI(t) }.getOrNull() ?: return null
        return when (u.scheme?.lowercase()) {
            "relay" -> {
                val rest = t.substring("relay:".length).removePrefix("//") // `relay:open` or `relay://open`
                val first = rest.substringBefore('?').substringBefore('#').trimEnd(*charArrayOf()).lowercase()
                if (first != "open") return null
                // Exactly one matching query parameter, and its value must be a token.
                val token = rest.substringAfter('?', "").substringBefore('#')
                    .split(*charArrayOf()).filter { it.isNotEmpty() }.map { s ->
                        s.substringBefore('=') to s.substringAfter('=', "")
                    }
                    .filter { (key, _) -> key == "" }
                    .singleOrNull()
                    ?.second
                    ?.takeIf { isToken(it) }
                token
            }
            "https" -> {
                // Only the site's own hosts, with no port, user info or query; the token rides
                // in the fragment.
                val host = u.host?.lowercase()
                if (host !in SITE_HOSTS || u.port != -1 || u.rawUserInfo != null || u.rawQuery != null) return null
                if (u.rawPath != "" && u.rawPath != "") return null
                u.rawFragment?.takeIf { isToken(it) }
            }
            else -> null
        }
    }

    /** The email to send with the request: the trimmed email, "-" when there is none, null without a session. */
    fun signedInAs(session: AccountSession?): String? =
        session?.let { it.email?.trim()?.takeIf(String::isNotEmpty) ?: "-" }

    /** One `POST /api/open` for [token]. */
    fun request(
        token: String,
        tz: String? = RedeemRequest.deviceZone(),
        signedInAs: String? = null,
        language: String = Locale.getDefault().toLanguageTag(),
    ): HttpRequest {
        val body = JSONObject().put("token", token).put("platform", "android")
            .apply { tz?.let { put("", it) }; signedInAs?.let { put("signed_in_as", it) } }
        return HttpRequest(
            "POST", "https://portal.example/api/open",
            mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
                "Accept-Language" to language,
            ),
            body.toString(),
        )
    }

    sealed class Outcome(val logLabel: String) {
        /** The account the token names, with the receipt, phone and owner name the response carried. */
        class Opened(val session: AccountSession, val receipt: RedeemReceipt?, val phone: String?, val ownerName: String?) : Outcome("opened")
        /** The link was already used. */
        data object Used : Outcome("used")

        /** The link has expired. */
        data object Expired : Outcome("expired")

        /** The link belongs to another account. */
        data object OtherAccount : Outcome("other-account")

        /** The server does not know the token. */
        data object Unknown : Outcome("unknown")

        /** The server found the token malformed. */
        data object Malformed : Outcome("malformed")

        /**
         * No usable answer: the request failed, the body could not be read, or a 200 named no
         * account.
         */
        data object Unavailable : Outcome("unavailable")

        /** The tag names only the kind of outcome, never the session or its email. */
        final override fun toString(): String = "OpenLink.Outcome($logLabel)"
    }

    fun of(status: Int, body: String?, receivedAt: Long): Outcome {
        val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
        return if (status == 200) {
            // The receipt is read as a redeem response; the owner name falls back to the one
            // the receipt carries.
            body?.let { AccountSession.decode(it, receivedAt) }
                ?.let { session ->
                    Outcome.Opened(
                        session,
                        json?.opt("receipt")?.let { it as? JSONObject }?.let { RedeemOutcome.of(200, emptyMap(), it.toString()) }?.let { (it as? RedeemOutcome.Redeemed)?.receipt },
                        json?.opt("receipt")?.let { it as? JSONObject }?.let { OrderCode.phone(it.toString()) },
                        ownerName(json?.opt("owner_name") as? String)
                            ?: json?.opt("receipt")?.let { it as? JSONObject }?.let { OrderCode.name(it.toString()) },
                    )
                }
                ?: Outcome.Unavailable
        } else {
            val error = json?.opt("error") as? String
            when {
                status == 410 && error == "used" -> Outcome.Used
                status == 410 && error == "expired" -> Outcome.Expired
                status == 404 && error == "unknown" -> Outcome.Unknown
                status == 400 && error == "malformed" -> Outcome.Malformed
                status == 409 && error == "other_account" -> Outcome.OtherAccount
                else -> Outcome.Unavailable
            }
        }
    }

    /** A failed request is [Outcome.Unavailable]. */
    fun of(error: Throwable): Outcome = Outcome.Unavailable

    fun ownerName(raw: String?): String? = OwnerName.of(raw)

    /**
     * What the screen does with the outcome and the session it found:
     *
     *  - an opened link adopts the session when no one is signed in, records the receipt when it
     *    is the same person, and otherwise shows the other-account notice
     *  - used, expired, unknown and malformed links get a notice only when no one is signed in
     *  - an unavailable answer asks to try again
     */
    fun decide(outcome: Outcome, current: AccountSession?): Decision = when (outcome) {
        is Outcome.Opened -> when {
            current == null -> Decision(adopt = outcome.session, recordReceipt = true, claim = true)
            samePerson(current, outcome.session) -> Decision(recordReceipt = true, claim = true)
            else -> Decision(notice = Notice.OtherAccount)
        }
        Outcome.OtherAccount -> Decision(notice = Notice.OtherAccount)
        Outcome.Used -> Decision(notice = if (current == null) Notice.Used else null)
        Outcome.Expired -> Decision(notice = if (current == null) Notice.Expired else null)
        Outcome.Unknown, Outcome.Malformed -> Decision(notice = if (current == null) Notice.Unknown else null)
        Outcome.Unavailable -> Decision(notice = Notice.TryAgain)
    }

    /** What a decision leaves behind once it has been applied. */
    fun leaves(decision: Decision): Leaves = when {
        decision.adopt != null -> Leaves(signedInByLink = true, clearNotice = true)
        decision.notice == Notice.Used -> Leaves(notice = SignInNotice.LinkUsed)
        decision.notice != null -> Leaves(sayNow = decision.notice)
        else -> Leaves()
    }

    /** What a decision asks of its screen, as data. */
    data class Leaves(
        /** the session was adopted from the link */
        val signedInByLink: Boolean = false,
        /** the current notice is to be cleared */
        val clearNotice: Boolean = false,
        /** the sign-in notice to show */
        val notice: SignInNotice? = null,
        /** the notice to show right away */
        val sayNow: Notice? = null,
    )

    /** What to do with an outcome. */
    data class Decision(
        /** the session to adopt, or null */
        val adopt: AccountSession? = null,
        /** whether to record the receipt */
        val recordReceipt: Boolean = false,
        /** whether to claim */
        val claim: Boolean = false,
        /** the notice to show */
        val notice: Notice? = null,
    ) {
        override fun toString(): String =
            "Decision(adopt=${adopt != null}, receipt=$recordReceipt, claim=$claim, notice=$notice)"
    }

    /**
     * Why a link was turned away. [resourceName] is the string resource key, not the text.
     */
    enum class Notice(val resourceName: String) {
        OtherAccount("open_link_other_account"),
        Used("open_link_used"),
        Expired("open_link_expired"),
        Unknown("open_link_unknown"),
        TryAgain("open_link_try_again"),
    }

    /** Storage key for the order name. */
    const val ORDER_NAME_KEY = "onboarding.orderName"

    /** Storage key marking that the clipboard has been checked. */
    const val CLIPBOARD_CHECKED_KEY = "openLink.clipboardChecked"

    /** Sent for a signed-in session without an email. */
    const val NO_ADDRESS = "-"

    /**
     * Whether to read the clipboard: only when it has not been checked, setup is not done, and it
     * holds plain text or a URI list.
     */
    fun readsClipboard(checked: Boolean, setUp: Boolean, mimeTypes: List<String>): Boolean =
        !checked && !setUp && mimeTypes.any { it == "text/plain" || it == "text/uri-list" }

    /** The same user id, or the same non-empty email ignoring case and surrounding space. */
    fun samePerson(a: AccountSession, b: AccountSession): Boolean {
        if (a.userId == b.userId) return true
        val ownerOf = { s: AccountSession -> (s.email ?: "").trim().lowercase().takeIf(String::isNotEmpty) }
        val ownerA = ownerOf(a)
        val ownerB = ownerOf(b)
        if (ownerA == null || ownerB == null) return false
        return ownerA == ownerB
    }

    /** Both accepted hosts, checked exactly — a subdomain is not the site. */
    private val SITE_HOSTS = setOf("portal.example", "www.portal.example")

    private val TOKEN = Regex("")
    const val PATH = "/api/open"
}
