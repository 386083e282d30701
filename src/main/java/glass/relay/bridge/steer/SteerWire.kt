package glass.relay.bridge.steer

import org.json.JSONObject

/**
 * Reads `key` as a non-empty string; null when it is missing, null, not a string or empty.
 */
internal fun JSONObject.text(key: String): String? =
    if (has(key) && !isNull(key)) (opt(key) as? String)?.takeIf { it.isNotEmpty() } else null
