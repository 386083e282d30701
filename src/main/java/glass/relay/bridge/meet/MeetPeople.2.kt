/*
 * Small helpers the meet decoders share: trimming text to null when blank, and reading an array as
 * a list of its objects.
 */
package glass.relay.bridge.meet

import org.json.JSONObject

/** Trims [value]; blank or missing text comes back as null. */
internal fun clean(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() }

/** The objects in the array under [name], skipping anything that isn't an object. */
internal fun JSONObject.objects(name: String): List<JSONObject> {
    val array = optJSONArray(name) ?: return emptyList()
    val out = ArrayList<JSONObject>()
    // Nulls and non-object entries are dropped, and the order of the rest is kept.
    for (i in 0 until array.length()) {
        (array.opt(i) as? JSONObject)?.let { out.add(it) }
    }
    return out
}
