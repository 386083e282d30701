package glass.relay.bridge.feed

import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.DoneFilm
import glass.relay.bridge.jobs.DoneLink
import glass.relay.bridge.jobs.DoneOutcome
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder
import kotlin.math.max

object DoneWire {
    const val PAGE = 20

    /**
     * Read one card leniently: a field that's missing or the wrong shape costs that
     * field, never the card, so one old or unusual row can't blank the whole page.
     * Null for a missing row or a row with no id.
     */
    fun card(o: JSONObject?): DoneCard? {
        o ?: return null
        val id = o.optString("id", "")
        // A row without an id is dropped from the page, since the id is what frame and card paths
        // are built from.
        if (id.isEmpty()) return null
        // A film with no frames counts as no film.
        val film = (o.opt("film") as? JSONObject)?.let { film(it) }?.takeIf { it.frames > 0 }
        return DoneCard(
            session = o.optString("session", ""),
            computer = words(o.opt("computer") as? String) ?: "",
            title = words(o.opt("title") as? String),
            outcome = DoneOutcome.of(o.opt("outcome") as? String),
            finished = (o.opt("finished") as? Number)?.toLong() ?: 0L,
            summary = words(o.opt("summary") as? String),
            delivered = words(o.opt("delivered") as? String),
            links = links(o.opt("links") as? JSONArray),
            notDone = words(o.opt("not_done") as? String),
            needsYou = words(o.opt("needs_you") as? String),
            id = id,
            runtime = o.opt("runtime") as? String,
            asked = words(o.opt("asked") as? String),
            report = words(o.opt("report") as? String),
            started = (o.opt("started") as? Number)?.toLong() ?: 0L,
            // A missing step count reads as 0.
            steps = ((o.opt("steps") as? Number)?.toInt()) ?: 0,
            film = film,
        )
    }

    /** One page. `more` is what tells the reader to ask again — "cards non-empty" does not. */
    fun page(o: JSONObject?): DonePage? {
        o ?: return null
        val arr = o.opt("cards") as? JSONArray
        val cards = if (arr == null) {
            emptyList()
        } else {
            (0 until arr.length()).mapNotNull { card(arr.optJSONObject(it)) }
        }
        // With no `more` flag the page is taken as the last one.
        return DonePage(cards, o.optBoolean("more", false))
    }

    /** Read a film; a missing speed reads as 8, and anything below 1 as 1. */
    internal fun film(o: JSONObject): DoneFilm {
        val offsets = (o.opt("offsets_ms") as? JSONArray)?.let { arr ->
            (0 until arr.length()).mapNotNull { (arr.opt(it) as? Number)?.toLong() }
        } ?: emptyList()
        val speeds = (o.opt("speeds") as? JSONArray)?.let { arr ->
            (0 until arr.length()).mapNotNull { (arr.opt(it) as? Number)?.toInt() }
        } ?: emptyList()
        return DoneFilm(
            frames = (o.opt("frames") as? Number)?.toInt() ?: 0,
            offsetsMs = offsets,
            coversS = (o.opt("covers_s") as? Number)?.toInt() ?: 0,
            speed = max(1, (o.opt("speed") as? Number)?.toInt() ?: 8),
            speeds = speeds,
        )
    }

    private fun links(a: JSONArray?): List<DoneLink> {
        a ?: return emptyList()
        return (0 until a.length()).mapNotNull {
            // Entries that aren't objects are skipped.
            val o = a.optJSONObject(it) ?: return@mapNotNull null
            // A link without a url has nowhere to send the tap; a label is optional.
            val url = o.opt("url") as? String ?: return@mapNotNull null
            DoneLink(
                url = url,
                label = o.opt("label") as? String ?: url,
                delivered = o.optBoolean("delivered", false),
            )
        }
    }

    /** A blank field is an absent field. */
    internal fun words(s: String?): String? {
        return if (s.isNullOrBlank()) null else s
    }

    // ---- paths ----

    /** One page of cards, before the given cursor if there is one. */
    fun pagePath(before: String? = null, limit: Int = PAGE): String {
        // The cursor is URL-encoded, so an '&' or '=' inside it stays part of the value and can't
        // add query parameters.
        val cursor = before?.let { "&before=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        return "/v1/done?limit=$limit$cursor"
    }

    /** One frame of a card's film. */
    fun framePath(card: String, seq: Int): String = "/v1/done/${segment(card)}/frames/$seq"

    /** One card by id. */
    fun cardPath(card: String): String = "/v1/done/${segment(card)}"

    /**
     * An id meant to live in one path segment. Keep the usual id alphabet and drop
     * the rest — a quote, a slash, a percent sign — so a hostile id is inert text
     * slotted into a path, never a structure that walks off "/v1/done/".
     */
    fun segment(id: String): String {
        return buildString {
            // isLetterOrDigit accepts any Unicode letter or digit, not just ASCII. For example,
            // "ab/../c" becomes "abc".
            for (ch in id) if (ch.isLetterOrDigit() || ch == '-' || ch == '_') append(ch)
        }
    }

    /**
     * The address a link is allowed to open: https, or plain http, with a host.
     * Any other scheme (file://, content://) is refused.
     */
    fun webUrl(link: DoneLink): String? {
        // A string that URI can't parse is refused outright.
        val uri = runCatching { URI(link.url) }.getOrNull() ?: return null
        val ok = uri.scheme?.lowercase() == "http" || uri.scheme?.lowercase() == "https"
        // On success this returns the link's own string, not a re-serialised form of the parsed
        // URI. The scheme check ignores case, so "HTTPS" passes.
        return if (ok && !uri.host.isNullOrEmpty()) link.url else null
    }
}
