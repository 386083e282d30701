/*
 * Renders any JSON value as one canonical string, sorting object keys at every depth, so objects
 * with equal entries in any order give identical text; arrays keep their order.
 */
@file:JvmName("MeetStartKt")

package glass.relay.bridge.meet

import org.json.JSONArray
import org.json.JSONObject

private fun canonical(value: Any?): String = when (value) {
    // Kotlin null and JSONObject.NULL both print as null.
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonical(value.opt(it))}" }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.opt(it)) }
    is String -> JSONObject.quote(value)
    else -> value.toString()
}
