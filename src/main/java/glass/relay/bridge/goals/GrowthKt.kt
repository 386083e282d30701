@file:JvmName("GrowthKt")

package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONArray
import org.json.JSONObject

/** A required, non-blank handle. @throws Unreadable when absent or blank. */
@Throws(Unreadable::class)
fun JSONObject.growthID(key: String): String {
    // Trimmed before the check, so a whitespace-only or non-string value is rejected and the
    // handle comes back without edges.
    val value = (present(key) as? String)?.trim()
    if (value.isNullOrEmpty()) throw Unreadable(key)
    return value
}

/** A count. Absent, non-positive or non-finite is zero; present must be a number. @throws Unreadable otherwise. */
@Throws(Unreadable::class)
fun JSONObject.growthCount(key: String): Int {
    val value = present(key) ?: return 0
    val raw = (value as? Number)?.toDouble() ?: throw Unreadable(key)
    // NaN, infinities and negatives read as 0; the rest truncate toward zero, so 2.9 counts as 2.
    if (!raw.isFinite() || raw <= 0) return 0
    return raw.toInt()
}

/** A boolean flag. Absent is false; present must be a JSON boolean. */
@Throws(Unreadable::class)
fun JSONObject.growthBool(key: String): Boolean =
    present(key)?.let { it as? Boolean ?: throw Unreadable(key) } ?: false

/** A closed-vocabulary word, folding anything outside [all] to [unknown]. */
fun <E> JSONObject.growthWord(
    key: String,
    all: List<E>,
    unknown: E,
    wire: (E) -> String,
): E {
    // Unlike the other readers, a non-string value folds to unknown rather than throwing.
    val raw = present(key) as? String ?: return unknown
    return all.firstOrNull { wire(it) == raw } ?: unknown
}

/** An optional epoch-millis number or time string -> millis or null. @throws Unreadable. */
@Throws(Unreadable::class)
fun JSONObject.growthTime(key: String): Long? {
    val value = present(key) ?: return null
    if (value is Number) {
        val millis = value.toDouble()
        if (!millis.isFinite()) throw Unreadable(key)
        // Fractional millis truncate, and the number is taken as-is with no range check.
        return millis.toLong()
    }
    val text = value as? String ?: throw Unreadable(key)
    return LoopTime.millis(text) ?: throw Unreadable(key)
}

/** An array of strings, possibly empty. @throws Unreadable on a non-array or a non-string. */
@Throws(Unreadable::class)
fun JSONObject.growthStrings(key: String): List<String> {
    val value = present(key) ?: return emptyList()
    val array = value as? JSONArray ?: throw Unreadable(key)
    // A null or non-string element throws, so one bad entry rejects the whole list.
    return List(array.length()) { i ->
        (array.opt(i) as? String) ?: throw Unreadable(key)
    }
}
