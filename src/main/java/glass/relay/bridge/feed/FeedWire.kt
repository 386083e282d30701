package glass.relay.bridge.feed

import java.net.URLEncoder
import org.json.JSONObject

/** Paths, payloads and keys for talking to the bridge's feed. */
object FeedWire {

    /** Default page size. */
    const val PAGE = 20
    /**
     * The cursor is URL-encoded so characters like & or = cannot break the query. With no cursor
     * the path is the first page, e.g. "/v1/feed?limit=20"; cursor "a b" adds "&cursor=a+b".
     */
    fun pagePath(cursor: String? = null, limit: Int = PAGE): String {
        val q = if (cursor != null) "&cursor=" + URLEncoder.encode(cursor, "UTF-8") else ""
        return "/v1/feed?limit=$limit$q"
    }

    /** True when the bridge has no feed route: a 404, or an HTML page instead of data. */
    fun noFeed(status: Int, contentType: String?): Boolean =
        status == 404 || (contentType?.lowercase()?.startsWith("text/html") == true)

    /**
     * One action on a card. [start] picks the verb: "start" when true, "dismiss" otherwise.
     * A non-empty [reason] is sent too, cut to 200 characters.
     */
    fun act(id: String, start: Boolean, reason: String? = null): JSONObject =
        JSONObject()
            .put("id", id)
            .put("action", if (start) "start" else "dismiss")
            .also { o ->
                if (!reason.isNullOrEmpty()) o.put("reason", reason.take(200))
            }

    /** The count to show, or null when nothing is waiting. */
    fun waiting(count: Int): Int? = count.takeIf { it > 0 }

    const val ITEM = "feed.item"
    const val ACT = "feed.act"
    const val RESULT = "feed.result"
}
