/*
 * Wraps JSONObject extension readers as internal top-level functions that take the object as their
 * first argument. Each forwards its key and any extra arguments unchanged and returns the reader's
 * result as is, so what happens on a missing, null or mistyped value is decided by the extension
 * it calls.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.present
import org.json.JSONObject

// The wire readers in the form the decoders call them, the object first: each is the
// JSONObject reader of the same name.

internal fun present(o: JSONObject, key: String): Any? = o.present(key)
internal fun loopText(o: JSONObject, key: String): String? = o.loopText(key)
internal fun loopNumber(o: JSONObject, key: String): Int? = o.loopNumber(key)
/**
 * The each mapper is passed through as given; no list is built here.
 */
internal fun <T> loopList(o: JSONObject, key: String, each: (JSONObject) -> T): List<T> = o.loopList(key, each)
internal fun loopID(o: JSONObject, key: String): String = o.loopID(key)
internal fun loopTime(o: JSONObject, key: String): Long? = o.loopTime(key)
internal fun growthID(o: JSONObject, key: String): String = o.growthID(key)
internal fun growthCount(o: JSONObject, key: String): Int = o.growthCount(key)
internal fun growthBool(o: JSONObject, key: String): Boolean = o.growthBool(key)
internal fun growthTime(o: JSONObject, key: String): Long? = o.growthTime(key)
internal fun growthStrings(o: JSONObject, key: String): List<String> = o.growthStrings(key)
internal fun growthDouble(o: JSONObject, key: String): Double? = o.growthDouble(key)
/**
 * The all, unknown and wire arguments pass through untouched, so the extension alone decides how a
 * word is matched and when unknown comes back.
 */
internal fun <E> growthWord(o: JSONObject, key: String, all: List<E>, unknown: E, wire: (E) -> String): E =
    o.growthWord(key, all, unknown, wire)
internal fun <T> loopWordOf(o: JSONObject, key: String, of: (String) -> T?): T? = o.loopWordOf(key, of)
