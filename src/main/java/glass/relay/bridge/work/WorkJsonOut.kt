package glass.relay.bridge.work

import org.json.JSONArray
import org.json.JSONObject

/**
 * The outbound half of the work surface's JSON convention.
 *
 * Android's `org.json.JSONObject.put(name, null)` does not simply drop
 * the key, so [put] and [strings] skip `null` values themselves: a
 * missing value leaves the key absent.
 */
class WorkJsonOut {
    val o = JSONObject()

    /** Store [value] under [key]; a `null` value leaves the key out. */
    fun put(key: String, value: Any?) = apply {
        if (value != null) o.put(key, value)
    }

    /** Array-or-absent: a null list leaves the key out. */
    fun strings(key: String, value: List<String>?) = apply {
        // An empty list still writes an empty array. Only a null list leaves the key out.
        if (value != null) o.put(key, JSONArray(value))
    }
}
