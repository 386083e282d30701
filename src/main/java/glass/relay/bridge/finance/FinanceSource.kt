package glass.relay.bridge.finance

import java.net.URI
import java.util.Locale

import org.json.JSONObject

/**
 * A linked source with its display title. When no title is given, the link's host
 * stands in for it.
 */
data class FinanceSource(
    val title: String,
    val url: String,
) {
    companion object {

        fun decode(value: Any?): FinanceSource? {
            var url: String?
            var title: String?
            if (value is JSONObject) {
                val f = FinanceFields(value)
                url = f.string("url")
                title = f.string("title")
            } else if (value is String) {
                url = value
                title = null
            } else return null
            val host = web(url) ?: return null
            title = title ?: host.removePrefix("")
            return FinanceSource(title, url!!.trim())
        }

        /**
         * The host a link reaches, or null when the source is not a plain http(s) link
         * with a host. http is admitted only where [httpsOnly] is false.
         */
        fun web(raw: String?, httpsOnly: Boolean = false): String? {
            val text = raw?.trim() ?: return null
            val uri = try {
                URI(text)
            } catch (e: Exception) {
                return null
            }
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "https" && (httpsOnly || scheme != "http")) return null
            val host = uri.host ?: return null
            return host.takeIf { it.isNotEmpty() }
        }
    }
}
