@file:JvmName("MeetAppsKt")

package glass.relay.bridge.meet

import glass.relay.bridge.accounts.WebsiteSignIn

/** The coding vendor a proposal installs, normalized — null for
 *  non-coding routes and unknown vendors. */
val MeetProposal.codingVendor: String?
    get() = (route as? MeetProposal.Route.Coding)?.let {
        // Matched case-sensitively, so "Claude" gives null. The result is lowercase to match the
        // normalized coding set.
        when (it.vendor) {
            "anthropic", "claude-code", "claude_code", "claude" -> "claude-code"
            "openai", "codex", "chatgpt" -> "codex"
            else -> null
        }
    }

/** Whether the proposal's route is already connected per [facts];
 *  finance and no-route proposals never are. */
fun MeetProposal.isConnected(facts: MeetAppsFacts): Boolean = when (val r = route) {
    is MeetProposal.Route.Composio -> facts.toolkits.contains(r.toolkit.lowercase())
    is MeetProposal.Route.Native -> facts.connectors.contains(
        r.connector.lowercase(),
    )
    is MeetProposal.Route.Coding -> codingVendor?.let {
        facts.coding.contains(it)
    } ?: false
    is MeetProposal.Route.Site -> {
        // Both sides are bare hosts. Fact "mail.example.com" matches host "example.com" and vice
        // versa, but "notexample.com" doesn't, because a dot must precede the suffix.
        val host = MeetProposal.bareHost(r.host)
        // Subdomain-tolerant: either side may name a subdomain of the other.
        facts.sites.any { it == host || it.endsWith(".$host") || host.endsWith(".$it") }
    }
    is MeetProposal.Route.Finance, MeetProposal.Route.None -> false
}

/** The website sign-in for a site proposal's host; null for every
 *  non-site route. */
val MeetProposal.websiteStart: WebsiteSignIn?
    get() = (route as? MeetProposal.Route.Site)?.let { WebsiteSignIn(it.host) }

/** Host trimmed, lowercased, with a leading `www.` dropped. */
fun MeetProposal.Companion.bareHost(host: String): String =
    host.trim().lowercase().removePrefix("www.")
