package glass.relay.bridge.link

import java.net.URI

/**
 * The one setting that points the app's service hosts and its relay somewhere other than
 * where the code names them. Empty unless a run sets it, so every address is used as written.
 *
 * It is read from the system property `relay.hosts`, else the environment variable
 * `RELAY_HOSTS`: comma-separated `host=base` pairs, where a host may be `*.suffix`, e.g.
 * `relay.example=ws://127.0.0.1:8790,*.example=http://127.0.0.1:8780`. A url on a named host
 * keeps its path and query and takes the base's scheme, host and port.
 */
object ServiceHosts {
    const val PROPERTY = "relay.hosts"
    const val ENV = "RELAY_HOSTS"

    /** [url] on the host the setting names for it, or [url] itself. */
    fun at(url: String): String = at(url, parse(System.getProperty(PROPERTY) ?: System.getenv(ENV).orEmpty()))

    internal fun parse(setting: String): Map<String, String> =
        setting.split(',').mapNotNull { pair ->
            val host = pair.substringBefore('=', "").trim().lowercase()
            val base = pair.substringAfter('=', "").trim().trimEnd('/')
            if (host.isEmpty() || base.isEmpty()) null else host to base
        }.toMap()

    internal fun at(url: String, bases: Map<String, String>): String {
        if (bases.isEmpty()) return url
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return url
        }
        val host = uri.host?.lowercase() ?: return url
        val authority = if (uri.port >= 0) "$host:${uri.port}" else host
        val base = bases[authority] ?: bases[host]
            ?: bases.entries.firstOrNull { (k, _) -> k.startsWith("*.") && host.endsWith(k.substring(1)) }?.value
            ?: return url
        val rest = (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "") + (uri.rawFragment?.let { "#$it" } ?: "")
        return base + rest
    }
}
