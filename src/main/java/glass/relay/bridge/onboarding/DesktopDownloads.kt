package glass.relay.bridge.onboarding

import java.net.URI
import java.util.Locale

import org.json.JSONObject

/**
 * Which desktop builds exist to download: a boolean per platform and nothing else.
 */
data class DesktopDownloads(
    val mac: Boolean,
    val windows: Boolean,
) {
    companion object {
        const val LIST_URL = "https://downloads.example/downloads.json"

        /** What is assumed until a list has been read: mac only. */
        val KNOWN = DesktopDownloads(mac = true, windows = false)

        /**
         * Reads the list. A platform counts only when its value is an https URL with
         * a host. Null when the body is not a JSON object.
         */
        fun decode(body: String): DesktopDownloads? {
            // A body that is not a JSON object gives null, not a list with both platforms false.
            val json = try {
                JSONObject(body)
            } catch (_: Exception) {
                return null
            }
            return DesktopDownloads(
                mac = json.hasSecureLink("mac"),
                windows = json.hasSecureLink("windows"),
            )
        }

        private fun JSONObject.hasSecureLink(platform: String): Boolean {
            // A missing key, or a number, boolean or null value, counts as no build. Spaces around
            // the URL are dropped first.
            val url = (opt(platform) as? String)?.trim() ?: return false
            return try {
                val parsed = URI(url)
                // The scheme check ignores case, so "HTTPS" counts. A relative path has no host
                // and does not count.
                parsed.scheme?.lowercase(Locale.ROOT) == "https" &&
                    !parsed.host.isNullOrEmpty()
            } catch (_: Exception) {
                // A bad URL rules out only its own platform, never the whole list.
                false
            }
        }
    }
}
