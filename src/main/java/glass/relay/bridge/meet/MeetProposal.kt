/*
 * Decodes a proposed app connection from JSON and works out which connection route it should take.
 * decode builds the proposal, and route derives a Route from its kind plus connector, toolkit,
 * host or vendor. newlyConnected then matches Composio routes against active connected apps.
 * Google-related native connectors are redirected to Composio toolkits through GOOGLE_TOOLKITS.
 */
package glass.relay.bridge.meet

import glass.relay.bridge.accounts.ConnectedApp
import org.json.JSONObject

data class MeetProposal(
    val id: String,
    val kind: Kind?,
    val name: String,
    val reason: String,
    val connected: Boolean,
    val connector: String? = null,
    val toolkit: String? = null,
    val host: String? = null,
    val vendor: String? = null,
    val seen: String? = null,
    val does: String? = null,
) {

    enum class Kind(val wire: String) {
        NATIVE("native"),
        COMPOSIO("composio"),
        CODING("coding"),
        SITE("site"),
        SPOTIFY("spotify"),
        FINANCE("finance");

        companion object {
            /**
             * A missing or unrecognised wire string gives null, which route turns into Route.None.
             */
            fun of(raw: String?): Kind? = entries.firstOrNull { it.wire == raw }
        }
    }

    sealed class Route {
        data class Coding(val vendor: String) : Route()
        data class Site(val host: String) : Route()
        data class Composio(val toolkit: String) : Route()
        data class Native(val connector: String) : Route()
        data class Finance(val door: MeetFinanceDoor) : Route()
        data object None : Route()
    }

    val route: Route
        get() {
            // This is true for any Google hint, not only Gmail, and only the NATIVE branch reads
            // it.
            val isGmail = vendor?.lowercase() == "google" ||
                name.lowercase().contains("google") ||
                connector?.lowercase() in GOOGLE_CONNECTORS
            return when (kind) {
                Kind.CODING -> vendor?.lowercase()?.let { Route.Coding(it) } ?: Route.None
                // With no toolkit given, Spotify falls back to the "spotify" slug.
                Kind.SPOTIFY -> Route.Composio(toolkit?.lowercase() ?: "spotify")
                Kind.SITE -> host?.let { Route.Site(it) } ?: Route.None
                Kind.COMPOSIO -> toolkit?.lowercase()?.let { Route.Composio(it) } ?: Route.None
                Kind.FINANCE -> MeetFinanceDoor.of(this)?.let { Route.Finance(it) } ?: Route.None
                Kind.NATIVE -> {
                    // For example, connector "Google-Drive" lowercases to "google-drive", which is
                    // in GOOGLE_CONNECTORS and maps to Composio("googledrive"). Connector
                    // "calendar" maps only with a Google vendor or name; otherwise it stays
                    // Native("calendar").
                    val google = if (isGmail) GOOGLE_TOOLKITS[connector?.lowercase()] else null
                    if (google != null) Route.Composio(google)
                    else connector?.let { Route.Native(it) } ?: Route.None
                }
                null -> Route.None
            }
        }

    companion object {

        // connector (native id) → Composio toolkit slug.
        val GOOGLE_TOOLKITS = mapOf(
            "gmail" to "gmail",
            "calendar" to "googlecalendar",
            "google-calendar" to "googlecalendar",
            "googlecalendar" to "googlecalendar",
            "drive" to "googledrive",
            "google-drive" to "googledrive",
            "googledrive" to "googledrive",
        )
        private val GOOGLE_CONNECTORS = setOf("gmail", "google-calendar", "googlecalendar", "google-drive", "googledrive")

        fun decode(raw: JSONObject?): MeetProposal? {
            raw ?: return null
            // id and name are required, so a missing one discards the whole proposal.
            val id = raw.text("id") ?: return null
            val name = raw.text("name") ?: return null
            return MeetProposal(
                id = id,
                kind = Kind.of(raw.str("kind")),
                name = name,
                reason = raw.str("reason") ?: "",
                connected = raw.opt("connected") as? Boolean ?: false,
                connector = raw.text("connector"),
                toolkit = raw.text("toolkit"),
                host = raw.text("host"),
                vendor = raw.text("vendor"),
                seen = raw.text("seen"),
                does = raw.text("does"),
            )
        }

        fun newlyConnected(
            proposals: List<MeetProposal>,
            apps: List<ConnectedApp>,
            told: Set<String>,
        ): List<MeetProposal> {
            // Slugs are lowercased so they compare equal to the lowercased Composio toolkits that
            // route produces.
            val active = apps.filter { it.status == ConnectedApp.Status.Active }
                .map { it.toolkit.lowercase() }
                .toSet()
            return proposals.filter {
                val route = it.route
                // Only Composio routes can match, and proposals already marked connected or whose
                // id is in told are skipped.
                !it.connected && it.id !in told && route is Route.Composio && active.contains(route.toolkit)
            }
        }
    }
}
