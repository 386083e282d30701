@file:JvmName("LoopKt")

package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

// Decode helpers for the loop wire: a key that is not present reads as absent, and a key present
// with the wrong JSON type throws Unreadable instead of coercing to a silent default.

/** The trimmed text at [key]: absent for missing/blank, a throw for a present non-text value. */
public fun JSONObject.loopText(key: String): String? {
    val raw = present(this, key) ?: return null
    if (raw !is String) throw Unreadable(key)
    // Whitespace-only text reads as absent, the same as a missing key.
    return raw.trim().takeIf { it.isNotEmpty() }
}

/** The number at [key]: absent for missing, a throw for a present non-number or a non-finite value. */
public fun JSONObject.loopNumber(key: String): Int? {
    val raw = present(this, key) ?: return null
    val value = raw as? Number ?: throw Unreadable(key)
    // Checked first: roundToLong throws on NaN, which would not name the key.
    if (!value.toDouble().isFinite()) throw Unreadable(key)
    // Ties round up: 2.5 gives 3, -2.5 gives -2. Beyond Int range, toInt keeps the low 32 bits.
    return value.toDouble().roundToLong().toInt()
}

/** The array at [key] decoded element by element; anything non-array throws, an absent key is empty. */
public fun <T> JSONObject.loopList(key: String, each: (JSONObject) -> T): List<T> {
    val raw = present(this, key) ?: return emptyList<T>()
    val array = raw as? JSONArray ?: throw Unreadable(key)
    return (0 until array.length()).map { i ->
        val element = array.opt(i) as? JSONObject ?: throw Unreadable(key)
        each(element)
    }
}

/** The first three non-blank, trimmed strings of [sent] when it is an array; empty otherwise. */
public fun facts(sent: Any?): List<String> {
    val array = sent as? JSONArray ?: return emptyList()
    return (0 until array.length())
        .mapNotNull { i -> (array.opt(i) as? String)?.trim()?.takeIf { it.isNotEmpty() } }
        .take(3)
}
