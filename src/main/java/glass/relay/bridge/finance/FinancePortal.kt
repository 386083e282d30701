/*
 * Pulls a web URL out of a successful FinanceResult whose body is a JSON object, trying the
 * candidate keys in order and returning the first trimmed string that FinanceSource.web accepts.
 */
package glass.relay.bridge.finance

import org.json.JSONObject

object FinancePortal {

    private val KEYS = listOf(
        "portal_url",
        "url",
        "redirect_uri",
        "redirect_url",
        "login_link",
        "link",
        "authorize_url",
    )

    fun url(result: FinanceResult, keys: List<String> = KEYS): String? {
        if (!result.ok) return null
        val body = result.result as? JSONObject ?: return null
        for (key in keys) {
            // Non-string values are skipped rather than converted.
            val value = body.opt(key) as? String ?: continue
            val trimmed = value.trim()
            if (FinanceSource.web(trimmed, true) != null) return trimmed
        }
        return null
    }

    fun authorize(result: FinanceResult): String? = url(result, listOf("authorize_url"))
}
