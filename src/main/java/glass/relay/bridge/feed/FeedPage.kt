/*
 * Decodes a JSON object into a feed page with three item lists, a next-page cursor and the
 * unreached kinds. Only a null object yields no page. Missing or mistyped fields fall back to
 * empty or null.
 */
package glass.relay.bridge.feed

import org.json.JSONArray
import org.json.JSONObject

/**
 * One page of the feed, with the cursor for the next one.
 */
data class FeedPage(
    val needsYou: List<FeedItem>,
    val running: List<FeedItem>,
    val items: List<FeedItem>,
    val next: String?,
    val unreached: List<String>,
) {
    companion object {
        private fun decodeList(
            json: JSONObject,
            key: String,
        ): List<FeedItem> {
            // A missing key or a non-array value gives an empty list.
            val array = json.opt(key) as? JSONArray ?: return emptyList()
            // Null decode results are dropped, so three entries with one undecodable leave two
            // items.
            return (0 until array.length()).mapNotNull { FeedItem.decode(array.optJSONObject(it)) }
        }

        fun decode(json: JSONObject?): FeedPage? {
            if (json == null) return null
            // Non-string entries are skipped, and a missing array gives an empty list.
            val unreached =
                (json.opt("unreached") as? JSONArray)?.let { array ->
                    (0 until array.length()).mapNotNull { array.opt(it) as? String }
                }.orEmpty()
            return FeedPage(
                needsYou = decodeList(json, "needs_you"),
                running = decodeList(json, "running"),
                items = decodeList(json, "items"),
                // An empty cursor means there is no next page.
                next = (json.opt("next") as? String)?.ifEmpty { null },
                unreached = unreached,
            )
        }
    }
}
