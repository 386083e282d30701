package glass.relay.bridge.meet

import org.json.JSONObject

// The trimmed string under `name`, or null when it is missing, not a string, or blank.
internal fun JSONObject.text(name: String): String? =
    (opt(name) as? String)?.trim()?.takeIf(String::isNotEmpty)

// The object entries of the array under `name`, skipping anything else.
internal fun JSONObject.objects(name: String): List<JSONObject> {
    val array = optJSONArray(name) ?: return emptyList()
    val items = ArrayList<JSONObject>()
    // optJSONObject yields null for entries that are not objects, so they are skipped and the
    // order is kept.
    for (index in 0 until array.length()) array.optJSONObject(index)?.let(items::add)
    return items
}
