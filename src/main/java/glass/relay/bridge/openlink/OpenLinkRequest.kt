package glass.relay.bridge.openlink

import org.json.JSONObject

/** The agent's ask decoded: the link to open and optional context. */
data class OpenLinkRequest(val requestID: String, val link: String, val title: String = "", val app: String = "") {
    companion object {
        const val OPEN_LINK = "open.link"
        const val OPEN_RESULT = "open.result"
        const val LONGEST_TITLE = 200
        const val LONGEST_APP = 40

        /** Decode an open.link payload. Empty id → null. Text is clean-words-clamped;
         *  the link itself is only trimmed. */
        fun decode(payload: Any?): OpenLinkRequest? {
            val p = payload as? JSONObject ?: return null
            // A missing or non-string request_id rejects the whole request.
            val id = p.opt("request_id") as? String ?: ""
            if (id.isEmpty()) return null
            return OpenLinkRequest(
                id,
                (p.opt("url") as? String ?: "").trim(),
                words(p.opt("title") as? String, LONGEST_TITLE),
                words(p.opt("app") as? String, LONGEST_APP),
            )
        }

        /** The clean-words rule: trim and single-space every whitespace run,
         *  then clamp by characters for the wire. */
        internal fun words(raw: String?, limit: Int): String {
            val words = mutableListOf<String>()
            val word = StringBuilder()
            for (c in raw ?: "") {
                // Runs of any whitespace, tabs and newlines too, collapse: "  a \t b\n" gives "a
                // b".
                if (c.isWhitespace()) {
                    if (word.isNotEmpty()) words.add(word.toString())
                    word.setLength(0)
                } else {
                    word.append(c)
                }
            }
            if (word.isNotEmpty()) words.add(word.toString())
            // The clamp comes after the join, so it can cut mid-word or leave a trailing space:
            // "ab cd" at limit 3 gives "ab ".
            return words.joinToString(" ").take(limit)
        }
    }
}
