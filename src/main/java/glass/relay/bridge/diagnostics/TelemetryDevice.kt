/*
 * Turns raw OS, device and version strings into lowercase dot-separated identifiers of at most 48
 * characters that AppEventRules must accept, otherwise falling back to "unknown" or "0".
 */
package glass.relay.bridge.diagnostics

import java.util.Locale

object TelemetryDevice {
    fun os(release: String, sdk: Int): String {
        val rel = slug(release).ifEmpty { "0" }
        return fitSystem("android.$rel.$sdk")
    }

    fun device(manufacturer: String, model: String): String {
        val joined = listOf(slug(manufacturer), slug(model)).filter { it.isNotEmpty() }.joinToString(".")
        return fitSystem(joined.ifEmpty { "unknown" })
    }

    fun appVersion(versionName: String): String {
        // Keeps only the leading digits-and-dots prefix, so "2.4.1-beta" becomes "2.4.1"; anything
        // AppEventRules rejects is reported as "0".
        val numeric = versionName.takeWhile { it in '0'..'9' || it == '.' }.trim('.')
        return if (AppEventRules.isAppVersion(numeric)) numeric else "0"
    }

    /**
     * Keeps a-z, 0-9, '-' and '_', turns each run of other characters into one dot and drops
     * leading and trailing dots, so "Pixel 7 Pro" gives "pixel.7.pro".
     */
    private fun slug(text: String): String {
        val sb = StringBuilder()
        for (c in text.lowercase(Locale.ROOT)) {
            if ((c in 'a'..'z') || (c in '0'..'9') || c == '-' || c == '_') {
                sb.append(c)
            } else if (sb.isNotEmpty() && sb.last() != '.') {
                sb.append('.')
            }
        }
        return sb.toString().trim('.')
    }

    private fun fitSystem(text: String): String {
        val capped = text.take(48).trimEnd('.')
        return if (AppEventRules.isSystemIdentifier(capped)) capped else "unknown"
    }
}
