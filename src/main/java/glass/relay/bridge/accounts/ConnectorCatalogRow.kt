package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * One catalog row the host sends for the connector picker.
 */
data class ConnectorCatalogRow(
    val id: ConnectorID,
    val title: String,
    val vendor: String = "",
    val summary: String = "",
    /** Where the row comes from: official, composio, mcp-registry, clawhub, site. */
    val source: String = "",
    val endpoint: String = "",
    val repository: String = "",
    val alternatives: Int = 0,
    val caveat: String = "",
    val oneTap: Boolean = false,
) {

    /** Whether the row's source is Composio. */
    val isComposio: Boolean get() = source == "composio"

    /** The action behind the picker button. */
    enum class Action {
        Connect, SetUp;
    }

    /** Composio rows that are not one-tap need setting up; everything else connects directly. */
    val action: Action
        get() = if (isComposio && !oneTap) Action.SetUp else Action.Connect

    /** The request sent to the host for a [Action.SetUp] row. */
    val setUpRequest: Said get() = Said.Key("accounts_connect_for_me", title)

    /** What the row says beside the name: the custody label for an unreviewed row, otherwise nothing. */
    val line: Said? get() = if (isUnreviewed) custody else null

    /**
     * The body the picker prints: a fixed text for Composio's Instagram row, otherwise the
     * [gist] of the summary, or null when none survives.
     */
    val about: Said?
        get() = if (source == COMPOSIO && id.kind == INSTAGRAM) {
            Said.Key("accounts_instagram_about")
        } else {
            gist(summary, title)?.let { Said.Box(it) }
        }

    /**
     * The custody label for the row's source, as a [Said]. An unknown non-empty source is
     * shown as it was sent.
     */
    val custody: Said get() = when (source) {
        "official" -> Said.Key("accounts_custody_official")
        "composio" -> Said.Key("accounts_composio_custody")
        "mcp-registry" -> if (vendor.isEmpty()) Said.Key("accounts_custody_unreviewed_unverified")
        else Said.Key("accounts_custody_unreviewed", vendor)
        "site" -> Said.Key("accounts_custody_site")
        "clawhub" -> Said.Key("accounts_custody_clawhub")
        else -> when {
            source.isEmpty() -> Said.Key("accounts_custody_unknown")
            else -> Said.Box(source)
        }
    }

    /** Whether the row comes from the MCP registry, which is not reviewed. */
    val isUnreviewed: Boolean get() = source == "mcp-registry"

    /** Whether this is a Composio row for a model vendor's API (see [MODEL_VENDOR_TOOLKITS]). */
    val isModelVendorAPI: Boolean
        get() = isComposio && id.kind.lowercase() in MODEL_VENDOR_TOOLKITS

    companion object {
        const val COMPOSIO = "composio"

        const val INSTAGRAM = "instagram"

        /** Toolkits that are model vendors' APIs. */
        val MODEL_VENDOR_TOOLKITS: Set<String> = setOf("openai", "anthropic")

        /** Decodes one catalog row, or null when the connector slug will not parse. */
        fun decode(o: JSONObject?): ConnectorCatalogRow? {
            o ?: return null
            val id = ConnectorID.parse(o.str("connector")) ?: return null
            return ConnectorCatalogRow(
                id = id,
                title = nonEmpty(o.str("title")) ?: id.kind,
                vendor = o.str("vendor") ?: "",
                summary = o.str("summary") ?: "",
                source = o.str("source") ?: "",
                endpoint = o.str("endpoint") ?: "",
                repository = o.str("repository") ?: "",
                alternatives = (o.long("alternatives") ?: 0L).toInt(),
                caveat = o.str("caveat") ?: "",
                oneTap = o.bool("one_tap") ?: false,
            )
        }

        /**
         * The first sentence of [summary] without trailing periods. When it opens with the first
         * word of [title] followed within 40 characters by a copula (" is a ", " is an ",
         * " is the ", " is "), the part up to and including the copula is dropped. The result is
         * trimmed and capitalised; null when the summary or the result is empty.
         */
        fun gist(summary: String, title: String): String? {
            val text = nonEmpty(summary) ?: return null
            var rest = firstSentence(text)
            // Every trailing period is removed, so an ellipsis such as "Fast...", which
            // firstSentence returns whole, becomes "Fast".
            while (rest.endsWith(".")) rest = rest.dropLast(1)
            // Splitting on single spaces yields empty pieces for runs of spaces, hence the first
            // non-empty word. An empty or blank title gives no label and so no cut.
            val label = title.split(" ").firstOrNull { it.isNotEmpty() }?.lowercase() ?: ""
            if (label.isNotEmpty() && rest.lowercase().startsWith(label)) {
                // The first copula found near the start decides the cut.
                for (frame in listOf(" is a ", " is an ", " is the ", " is ")) {
                    // The copula is searched anywhere in the lowercased text but counts only when
                    // it starts within the first 40 characters. For example, "Slack is a messaging
                    // app" finds " is a " at 5, leaves "messaging app", and later becomes
                    // "Messaging app".
                    val at = rest.lowercase().indexOf(frame)
                    if (at < 0 || at > 40) continue
                    val stripped = rest.substring(at + frame.length)
                    if (stripped.isNotEmpty()) rest = stripped
                    // Only the first frame that starts within range is tried. The plain " is "
                    // comes last so it never cuts before an article that a longer frame would
                    // take. An empty remainder keeps the uncut text.
                    break
                }
            }
            rest = rest.trim()
            rest = rest.replaceFirstChar { it.uppercase() }
            // This is checked after trimming, so a summary made only of periods gives null.
            if (rest.isEmpty()) return null
            return rest
        }

        /**
         * The text up to the end of its first sentence: a line break ends it (and is dropped),
         * and `.`, `!` or `?` followed by whitespace or the end ends it (and is kept), except a
         * period closing a known abbreviation.
         */
        internal fun firstSentence(text: String): String {
            val abbreviations = setOf("e.g", "i.e", "etc", "vs", "inc", "ltd")

            for (i in text.indices) {
                when (text[i]) {
                    '\n', '\r' -> return text.substring(0, i)
                    '!', '?' -> if (i + 1 == text.length || text[i + 1].isWhitespace()) {
                        return text.substring(0, i + 1)
                    }
                    '.' -> if (i + 1 == text.length || text[i + 1].isWhitespace()) {
                        // The word the period closes is the last whitespace-separated word before it.
                        val word = text.substring(0, i).split(Regex("\\s+")).lastOrNull()
                            ?.lowercase().orEmpty()
                        if (word !in abbreviations) return text.substring(0, i + 1)
                    }
                }
            }
            return text
        }
    }
}
