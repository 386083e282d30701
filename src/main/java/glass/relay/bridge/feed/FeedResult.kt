package glass.relay.bridge.feed

import org.json.JSONObject

/// What the box says a `feed.act` did: the echoed line, whether it
/// happened, a machine code when it did not, and the item, when the box sent one.
data class FeedResult(val re: String?, val ok: Boolean, val code: String?, val item: FeedItem?) {
    companion object {
        fun decode(o: JSONObject?): FeedResult? = o?.let {
            // A null object decodes to null; a missing `ok` reads as false, meaning not done.
            FeedResult(re = it.opt("re") as? String, ok = it.optBoolean("ok", false),
                code = it.opt("code") as? String,
                item = FeedItem.decode(it.opt("item") as? JSONObject)) }
    }
}
