package glass.relay.bridge.day

import java.time.OffsetDateTime
import java.time.ZoneId
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

// Strict readers for JSON fields: an absent value or JSON null reads as null,
// a value of the wrong type throws [Unreadable].
internal fun JSONObject.present(key: String): Any? = opt(key).takeUnless { it == null || it == JSONObject.NULL }
/**
 * Unlike text, an absent key also throws, because the value is required.
 */
internal fun JSONObject.need(key: String) = present(key) as? String ?: throw Unreadable(key)
internal fun JSONObject.text(key: String) = present(key)?.let { it as? String ?: throw Unreadable(key) }
internal fun JSONObject.flag(key: String) = present(key)?.let { it as? Boolean ?: throw Unreadable(key) }
/**
 * Integers and decimals both come back as Double.
 */
internal fun JSONObject.number(key: String) = present(key)?.let { (it as? Number ?: throw Unreadable(key)).toDouble() }

/**
 * An absent array reads as empty; a value that is not an array, or any element that is not a
 * string, throws [Unreadable].
 */
internal fun JSONObject.strings(key: String): List<String> =
    present(key)?.let { it as? JSONArray ?: throw Unreadable(key) }
        ?.let { array -> (0 until array.length()).map { index -> array.opt(index) as? String ?: throw Unreadable(key) } }
        ?: emptyList()

/** An absent array reads as empty; every element must be an object, mapped through [each]. */
internal fun <T> JSONObject.list(key: String, each: (JSONObject) -> T): List<T> =
    present(key)?.let { it as? JSONArray ?: throw Unreadable(key) }
        ?.let { array -> (0 until array.length()).map { index -> (array.opt(index) as? JSONObject ?: throw Unreadable(key)).let(each) } }
        ?: emptyList()

/** Epoch millis of a required instant. */
internal fun JSONObject.instant(key: String) = instantOrNull(key) ?: throw Unreadable(key)

/** Epoch millis from an ISO-8601 offset date-time string or from epoch seconds, or null when absent. */
internal fun JSONObject.instantOrNull(key: String): Long? = present(key)?.let { when (it) {
    is String -> try {
        // The string must carry an offset. Any parse failure is reported as Unreadable for this
        // key.
        OffsetDateTime.parse(it).toInstant().toEpochMilli()
    } catch (e: Exception) {
        throw Unreadable(key)
    }
    is Number -> (it.toDouble() * 1000).roundToLong()
    else -> throw Unreadable(key)
} }

/** The named zone, or null for a blank name, "Local", or a name that is not a known zone. */
internal fun zoneOrNull(name: String): ZoneId? {
    val zone = name.trim()
    // Blank and "Local" return null without being parsed as zone ids.
    if (zone.isEmpty() || zone == "Local") return null
    return try {
        ZoneId.of(zone)
    } catch (e: Exception) {
        // Malformed and unknown ids both yield null instead of throwing.
        null
    }
}
