package glass.relay.bridge.diagnostics

/**
 * Records the connect flow for a toolkit as [AppEventKind.ConnectBegin] / [AppEventKind.ConnectEnd]
 * events, keyed by a caller-chosen key, and reports a [AppEventKind.UiStall] at most once per open wait.
 * It keeps no timers; callers decide when to ask [stalled] or [cancelAll].
 */
public class ConnectTrail(
    private val events: AppEvents = AppEvents.shared,
    private val monoMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /**
     * A connect the user is waiting on.
     *
     * @property startedAt monotonic clock reading when the wait began.
     * @property stalled the one-per-wait latch for the UiStall emit.
     */
    private class Wait(
        val toolkit: String,
        val startedAt: Long,
        var stalled: Boolean = false,
    )

    private val lock = Any()
    // Insertion order is kept, so cancelAll ends waits in the order they began.
    private val waits = LinkedHashMap<String, Wait>()

    public companion object {
        /** The known toolkit slugs; anything else is reported as `other`. */
        public val TOOLKITS: Set<String> = setOf(
            "atlassian", "calendar", "cloudflare", "drive", "figma", "github", "gmail", "hubspot",
            "instagram-publish", "linear", "notion", "outlook", "sentry", "supabase", "tiktok-publish",
            "vercel", "youtube-publish", "googlecalendar", "googledrive", "googledocs", "googlesheets",
            "googlemeet", "googletasks", "instagram", "youtube", "tiktok", "facebook", "linkedin",
            "twitter", "metaads", "slack", "discord", "telegram", "whatsapp", "microsoft_teams", "zoom",
            "calendly", "dropbox", "onedrive", "jira", "confluence", "asana", "trello", "clickup", "airtable",
            "todoist", "uber", "spotify", "canva", "miro", "shopify", "pipedrive", "attio", "salesforce",
            "intercom", "zendesk", "mailchimp", "reddit", "claude-code", "codex", "claude", "chatgpt",
        )

        /**
         * Normalizes a slug (trimmed, lowercased, without a `composio:` prefix, cut at the first `/`)
         * to a known toolkit, or `other`.
         */
        public fun toolkit(slug: String?): String {
            // Lowercasing first makes the prefix match case-insensitive: " Composio:GitHub/repo "
            // becomes "github".
            val base = slug?.trim()?.lowercase()?.removePrefix("composio:")?.substringBefore('/')
            return base?.takeIf { it in TOOLKITS } ?: "other"
        }

        /** The process-wide trail. */
        public val shared: ConnectTrail = ConnectTrail()
    }

    /**
     * The connect started for [toolkit] under [key]. A second begin with the same key ends the
     * earlier wait as cancelled before the new one is recorded.
     */
    public fun begin(key: String, toolkit: String?) {
        val kit = Companion.toolkit(toolkit)
        // put swaps in the new wait and returns the old one in one locked step, so a stale wait is
        // ended exactly once.
        val stale = synchronized(lock) { waits.put(key, Wait(kit, monoMs())) }
        // The stale wait's ConnectEnd is recorded before this ConnectBegin, and outside the lock.
        stale?.let { end(key, it, AppEventOutcome.Cancelled) }

        events.record(AppEventKind.ConnectBegin, screen = events.currentScreen, name = key,
            fields = mapOf("toolkit" to AppEventValue.Id(kit)))
    }

    /** The connect for [key] finished. An end for a key already ended (or never begun) emits nothing. */
    public fun end(key: String, outcome: AppEventOutcome) {
        // Removing under the lock lets only one of end, cancelAll or a repeated begin emit the
        // ConnectEnd.
        val wait = synchronized(lock) { waits.remove(key) } ?: return
        end(key, wait, outcome)
    }

    /** Every open wait ends as cancelled. */
    public fun cancelAll() {
        val open = synchronized(lock) {
            // Copying and clearing share one locked step, so a begin arriving afterwards is not
            // cancelled.
            waits.toMap().also { waits.clear() }
        }
        open.forEach { (key, wait) -> end(key, wait, AppEventOutcome.Cancelled) }
    }

    /** The connect crossed the stall deadline. Fired at most once ([Wait.stalled]), and never if it already ended. */
    public fun stalled(key: String) {
        val wait = synchronized(lock) {
            // These returns leave stalled itself; the check and set share the lock, so concurrent
            // calls emit one UiStall.
            val wait = waits[key] ?: return
            if (wait.stalled) return
            wait.stalled = true
            wait
        }

        // Clamped at zero if the clock reads below startedAt; started at 1000 and read at 1250
        // gives 250 ms.
        events.record(AppEventKind.UiStall, screen = events.currentScreen, name = key,
            ms = maxOf(0L, monoMs() - wait.startedAt))
    }

    private fun end(key: String, wait: Wait, outcome: AppEventOutcome) {
        events.record(AppEventKind.ConnectEnd, screen = events.currentScreen, name = key,
            outcome = outcome, ms = maxOf(0L, monoMs() - wait.startedAt),
            fields = mapOf("toolkit" to AppEventValue.Id(wait.toolkit)))
    }
}
