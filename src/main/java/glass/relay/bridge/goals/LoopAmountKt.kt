@file:JvmName("LoopAmountKt")

package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/** Optional, present only when the wire holds a real number. Non-finite numbers are out-of-contract. */
internal fun JSONObject.loopDouble(key: String): Double? {
    val v = present(key) ?: return null
    // Only JSON numbers pass here. A numeric string such as "5" or a boolean throws.
    val d = (v as? Number)?.toDouble() ?: throw Unreadable(key)
    // NaN and infinities are rejected even when they are stored as a Double.
    if (!d.isFinite()) throw Unreadable(key)
    return d
}

/**
 * Closed word from the string, trimmed. A blank string is null; a present key that is not
 * a string is out-of-contract. The caller maps the word.
 */
internal fun <T> JSONObject.loopWordOf(key: String, of: (String) -> T?): T? {
    val v = present(key) ?: return null
    val s = (v as? String)?.trim() ?: throw Unreadable(key)
    // A blank word becomes null and is never passed to the mapper.
    if (s.isEmpty()) return null
    return of(s)
}

/** Wrong-shape citations are out-of-contract, not quietly missing; blank entries are dropped. */
internal fun JSONObject.loopCites(key: String): List<String> {
    val v = present(key) ?: return emptyList()
    val arr = v as? JSONArray ?: throw Unreadable(key)
    // A single non-string entry fails the whole list. Entries are trimmed and keep their order.
    return (0 until arr.length()).map {
        (arr.opt(it) as? String)?.trim() ?: throw Unreadable(key)
    }.filter { it.isNotEmpty() }
}

/** The id as text: absent, blank or non-finite is out-of-contract. */
internal fun JSONObject.loopID(key: String): String {
    // A numeric id is accepted and rendered as its rounded whole-number text.
    return when (val v = present(key)) {
        is String -> v.trim().takeIf { it.isNotEmpty() } ?: throw Unreadable(key)
        is Number -> {
            val d = v.toDouble()
            if (!d.isFinite()) throw Unreadable(key)
            // Decimals are rounded: 41.6 becomes "42". Values beyond the Long range are clamped to
            // Long.MAX_VALUE or Long.MIN_VALUE.
            d.roundToLong().toString()
        }
        else -> throw Unreadable(key)
    }
}
