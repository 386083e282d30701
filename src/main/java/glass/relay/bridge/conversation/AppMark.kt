package glass.relay.bridge.conversation

/**
 * The canonical key of an [Intent.mark] or a step's tool. Marks are trimmed and
 * lowercased, and platform names are aliased to their registry keys
 * ("microsoft" -> "outlook").
 */
internal object AppMark {
    /** Platform name to registry key, where the two differ. */
    internal val aliases: Map<String, String> = mapOf(
        "microsoft" to "outlook",
        "instagram" to "instagram-publish",
        "youtube" to "youtube-publish",
        "tiktok" to "tiktok-publish",
        "googledrive" to "drive",
        "googlecalendar" to "calendar",
    )

    /** The canonical key of one mark string — or null when there is none. */
    fun key(raw: String?): String? {
        // A null or blank mark becomes an empty slug, so it derives no key.
        val s = raw.orEmpty().trim().lowercase()
        // A mark keyed by a connection id ("composio:gmail/me"): keep the slug before the "/".
        val key = if (s.startsWith("composio:")) s.removePrefix("composio:") else s
        // Latin letters, digits, hyphen, underscore only; anything else derives no key.
        val slug = key.substringBefore('/')
        // Slugs longer than 64 characters derive no key either. Uppercase never fails this check
        // because of the lowercasing above.
        if (slug.isEmpty() || slug.length > 64 ||
            slug.any { it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }
        ) return null
        // Aliases apply only once the slug passes, so " Microsoft " yields "outlook".
        return aliases[slug] ?: slug
    }

    /** The canonical key of the [mark] when it is not blank, else of the [connector]. */
    fun key(mark: String?, connector: String?): String? =
        key(mark?.trim()?.takeUnless { it.isEmpty() } ?: connector)

    /** The canonical key a step names: the connector its tool hangs off —
     *  "GMAIL_SEND_EMAIL" -> "gmail", "relay__GMAIL_FETCH_EMAILS" -> "gmail". */
    fun keyOfTool(tool: String): String? {
        val t = tool.trim().lowercase().removePrefix("relay__")
        val cut = t.indexOf('_')
        // An underscore that is missing, leading or trailing yields null: "gmail_" and "_send"
        // name no connector.
        if (cut <= 0 || cut + 1 >= t.length) return null
        return key(t.substring(0, cut))
    }
}
