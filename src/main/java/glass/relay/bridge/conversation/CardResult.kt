package glass.relay.bridge.conversation

import java.net.URI

import org.json.JSONObject

/**
 * A card RPC result.
 *
 * The open_url survives only as an absolute `https://` URL with a non-empty
 * host; anything else is dropped while the rest of the result is kept.
 */
data class CardResult(
    val re: String?,
    val ok: Boolean,
    val code: String?,
    val card: JSONObject?,
    val openUrl: String?,
) {
    /**
     * The `card.id` of the result's inner `card`, or null when there is no
     * such card or it has no string id.
     */
    val cardId: String?
        get() = card?.opt("id") as? String

    companion object {
        fun decode(payload: Any?): CardResult? {
            // A payload that is not a JSON object yields no result at all, not a failed one.
            val json = payload as? JSONObject ?: return null
            // A host-less or non-https open_url is dropped here while the rest
            // of the result is kept.
            val openUrl = (json.opt("open_url") as? String)?.let { raw ->
                val uri = runCatching { URI(raw) }.getOrNull()
                if (uri?.scheme?.lowercase() == "https" && !uri.host.isNullOrEmpty()) raw else null
            }
            return CardResult(
                re = json.opt("re") as? String,
                ok = json.opt("ok") as? Boolean ?: false,
                code = json.opt("code") as? String,
                card = json.opt("card") as? JSONObject,
                openUrl = openUrl,
            )
        }
    }
}
