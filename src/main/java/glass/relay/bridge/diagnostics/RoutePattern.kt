package glass.relay.bridge.diagnostics

/**
 * The bounded patterns a recorded route may take. Only path segments known for the
 * host are kept as they are; any other segment is replaced, and the query, fragment,
 * scheme and authority never reach the pattern.
 */
object RoutePattern {
    enum class Host(val wire: String) {
        Box("box"),
        Relay("relay"),
        Supabase("supabase"),
        Other("other"),
    }

    /**
     * The recorded pattern: path segments dot-joined, never longer than 48 characters,
     * with the query and fragment dropped and any scheme and authority dropped. A path
     * segment not in [known] is replaced by a placeholder, so the record keeps the
     * endpoint's shape, not the call's content.
     */
    fun of(url: String, known: Set<String>): String {
        val start = schemeAndHostEnd(url)
        val rest = if (start == null) url else url.substring(start)
        val path = rest.takeWhile { it != '?' && it != '#' }
        var pattern = ""
        for (segment in path.lowercase().split(*charArrayOf())) {
            if (segment.isEmpty()) continue
            var layer = if (segment in known) segment else ""
            if (pattern.isNotEmpty()) layer = "$pattern.$layer"
            if (layer.length > 48) break
            pattern = layer
        }
        return pattern
    }

    fun of(url: String, host: Host): String = of(url, known(host))

    /** The pattern for [url] on [host], or "" when it is not a valid identifier. */
    fun id(url: String, host: Host): String =
        of(url, host).takeIf { AppEventRules.isIdentifier(it) } ?: ""

    /** The end of a leading `scheme://authority`, or null when [url] does not start with one.
     *  The scheme must start with an ASCII letter and hold only ASCII letters, digits, '+', '.' or '-'. */
    private fun schemeAndHostEnd(url: String): Int? {
        if (url.isEmpty() || (url[0] !in 'a'..'z' && url[0] !in 'A'..'Z')) return null
        var i = 1
        while (i < url.length && url[i] != ':') {
            val c = url[i]
            if (c !in 'a'..'z' && c !in 'A'..'Z' && c !in '0'..'9' && c != '+' && c != '.' && c != '-') return null
            i++
        }
        if (!url.startsWith("://", i)) return null
        i += 3
        while (i < url.length && url[i] != '/' && url[i] != '?' && url[i] != '#') i++
        return i
    }

    fun known(host: Host): Set<String> = when (host) {
        Host.Box -> boxSegments
        Host.Relay -> relaySegments
        Host.Supabase -> supabaseSegments
        Host.Other -> emptySet()
    }

    /** Path segments a box route may carry. */
    val boxSegments = setOf(
        "", "accept", "act", "acting", "answer", "answers", "app", "apply", "apps", "",
        "attachments", "audio", "audit", "billing", "blocked", "bytes",
        "calendar", "calls", "cancel", "capture", "cards", "check", "chunks",
        "coding-accounts", "command", "complete", "computers", "confirms",
        "connectors", "credentials", "day", "dictate", "disk", "dismiss", "done",
        "events", "facts", "feed", "file", "finance", "fitness", "footage", "frames",
        "grant", "growth", "health", "healthz", "home", "imports", "install", "intents",
        "join", "kept", "library", "line", "live", "logs", "loop", "", "media", "notes",
        "ogg", "pairing", "peers", "people", "permissions", "photos", "pin", "portal",
        "probe", "projects", "proposals", "reactions", "resolve", "revoke", "rotate",
        "runtimes", "saves", "scratch", "search", "session-events",
        "session-supervision", "sessions", "standing", "still", "stop", "store",
        "talk", "terminal", "todo", "transcript", "trust", "turns", "update",
        "validate", "view", "views", "voice", "watch", "widgets", "words",
        "workshop", "write", "",
    )

    /** Path segments a relay route may carry. */
    val relaySegments = setOf(
        "api", "", "account-delete", "account-summary", "app-events", "billing",
        "box-status", "cart-email", "checkout", "cloud-subscription", "composio", "connect",
        "count", "domain", "github", "instacart", "instagram", "interac", "invoice", "journey",
        "lead", "line", "mail", "mail-inbound", "meta", "moves", "open", "partners",
        "paylink", "paypal", "paypal-webhook", "plaid", "queue", "redeem", "rent", "replay", "report", "",
        "sales", "scratch", "signin", "snaptrade", "strava", "stripe-webhook",
        "subscribe", "teams", "tiktok", "tokens", "topup", "twilio",
        "twilio-inbound", "unsub", "",
    )

    /** Supabase path segments: the base paths, auth pages and Storage object paths. */
    val supabaseSegments = setOf(
        "auth", "rest", "storage", "functions", "",
        "user", "token", "logout", "", "verify", "recover", "authorize", "callback",
        "settings", "object", "public", "sign",
    )
}
