package glass.relay.bridge.box

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * A pairing handed over whole: the relay the box sits behind, the box, and the token that
 * lets this phone in. As text it is `relay://<box id>:<token>@<relay host[:port]>`.
 */
data class PairingLink(val relayHost: String, val boxId: String, val token: String) {

    /** The box this pairing dials. */
    val record: BoxRecord get() = BoxRecord(boxId, relayHost)

    /** The token stays out of the text form. */
    override fun toString(): String = "PairingLink($boxId at $relayHost)"

    companion object {
        /** The pairing [text] carries, or null when it is not a whole pairing link. */
        fun parse(text: String): PairingLink? {
            val t = text.trim()
            if (!t.lowercase(Locale.ROOT).startsWith("relay://")) return null
            val uri = try {
                URI(t)
            } catch (_: Exception) {
                return null
            }
            val userInfo = uri.rawUserInfo ?: return null
            val host = BoxRecord.host(uri.host?.let { if (uri.port >= 0) "$it:${uri.port}" else it }) ?: return null
            // Nothing may follow the authority but an empty path.
            if (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/") return null
            if (uri.rawQuery != null || uri.rawFragment != null) return null
            val boxId = decode(userInfo.substringBefore(':', "")).trim()
            val token = decode(userInfo.substringAfter(':', "")).trim()
            if (boxId.isEmpty() || token.isEmpty()) return null
            return PairingLink(relayHost = host, boxId = boxId, token = token)
        }

        private fun decode(part: String): String =
            try {
                URLDecoder.decode(part.replace("+", "%2B"), "UTF-8")
            } catch (_: Exception) {
                part
            }
    }
}
