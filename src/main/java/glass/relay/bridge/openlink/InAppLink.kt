package glass.relay.bridge.openlink

import glass.relay.bridge.work.WorkOutput

/**
 * What a link means sitting in a work note.
 *
 * Viewer: a saved output to open in the viewer, with the version to show when pinned.
 * Browser: an http/https link, inside the product's own browser.
 * System: a scheme that only an installed app understands, handed to the operating system.
 * Refuse: everything else - a link with no safe meaning to this surface.
 */
public object InAppLink {

    public sealed class Route {
        public data class Viewer(val output: String, val version: Int?) : Route()
        public data class Browser(val link: String) : Route()
        public data class System(val link: String) : Route()
        public data object Refuse : Route()
    }

    public fun route(link: String, outputs: Collection<WorkOutput> = emptyList()): Route {
        val trimmed = link.trim()
        val address = LinkAddress.of(trimmed) ?: return Route.Refuse

        // The relay's own output address opens in the viewer.
        val viewer = output(address)
        if (viewer != null) return Route.Viewer(viewer.first, viewer.second)

        // A link that is an output's shared URL opens that output.
        outputs.firstOrNull { it.shared?.url == trimmed }?.let { return Route.Viewer(it.id, null) }

        return when (address.scheme) {
            // http goes exactly where https does.
            "http", "https" -> when {
                leavesByNature(address) -> Route.System(trimmed)
                address.host.isNullOrEmpty() -> Route.Refuse
                else -> Route.Browser(trimmed)
            }

            "mailto", "market", "geo", "sms", "tel", "facetime", "itms-apps", "itms-beta" ->
                Route.System(trimmed)

            // Any other scheme has no safe meaning here.
            else -> Route.Refuse
        }
    }

    /** Store and beta hosts that belong to the operating system rather than the in-app browser. */
    internal fun leavesByNature(url: LinkAddress): Boolean {
        val host = url.host ?: return false
        return host == "testflight.apple.com" || host == "apps.apple.com" ||
            host == "itunes.apple.com" || host == "play.google.com"
    }

    /**
     * The output id and pinned version from a relay address (`relay://work/output/<id>`) or a web
     * path `.../outputs/<id>/versions/<n>`.
     */
    internal fun output(url: LinkAddress): Pair<String, Int?>? {
        val segments = when {
            url.scheme == "relay" || url.scheme == "glass.relay" ->
                (listOfNotNull(url.host) + url.pathSegments).filter { it.isNotEmpty() }

            else -> {
                // .../outputs/{id} and .../versions/{n}
                val path = url.pathSegments
                val at = path.indexOf("outputs")
                if (at <= 0 || path[at - 1] != "") return null
                if (at + 1 >= path.size || !isOutputID(path[at + 1])) return null
                var version: Int? = null
                if (at + 3 < path.size && path[at + 2] == "versions") {
                    path[at + 3].toIntOrNull()?.takeIf { it > 0 }?.let { version = it }
                }
                return path[at + 1] to version
            }
        }
        if (segments.size != 3 || segments[0] != "work" || segments[1] != "output") return null
        if (!isOutputID(segments[2])) return null
        val version = url.queryItems
            .firstOrNull { it.first == "" }?.second
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
        return segments[2] to version
    }

    /**
     * A link resolved to an output id, either from its address or from an output whose shared URL
     * it is.
     */
    public fun output(named: String, among: Collection<WorkOutput>): Pair<String, Int?>? {
        val link = named.trim()
        LinkAddress.of(link)?.let { address ->
            output(address)?.let { return it }
        }
        among.firstOrNull { it.shared?.url == link }?.let { return it.id to null }
        return null
    }

    /**
     * The saved output a link points at, within one work item's outputs. The address resolves
     * first; otherwise the link's last path segment is matched against titles and entry file
     * names. A version the address pins is ignored here.
     */
    public fun output(forLink: String, job: String, outputs: Collection<WorkOutput>): WorkOutput? {
        val scoped = outputs.filter { it.job == job }
        val pair = output(forLink, scoped)
        if (pair != null) scoped.firstOrNull { it.id == pair.first }?.let { return it }

        val words = forLink.trim().substringAfterLast('/').lowercase()
        if (words.isEmpty()) return null
        return scoped.firstOrNull { output ->
            output.title.orEmpty().lowercase() == words ||
                output.open?.entry.orEmpty().substringAfterLast('/').lowercase() == words
        }
    }

    /**
     * The outputs an item produced, newest first, ties broken by id descending.
     */
    public fun outputs(ofJob: String, outputs: Map<String, WorkOutput>): List<WorkOutput> =
        outputs.values
            .filter { it.job == ofJob }
            .sortedWith(
                compareByDescending<WorkOutput> { it.madeAt ?: 0L }
                    .thenByDescending { it.id },
            )

    /**
     * An item's outputs less any the links already name.
     */
    public fun unlinkedOutputs(
        ofJob: String,
        links: List<String>,
        outputs: Map<String, WorkOutput>,
    ): List<WorkOutput> {
        val all = outputs(ofJob, outputs)
        val named = links.mapNotNull { output(it, ofJob, all)?.id }.toSet()
        return all.filterNot { it.id in named }
    }

    public fun isOutputID(value: String): Boolean =
        value.startsWith("out_") && value.length > 4 && value.length <= 64 &&
            value.all { it.isLetterOrDigit() || it == '_' || it == '-' }

}
