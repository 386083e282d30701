package glass.relay.bridge.voice

import kotlin.math.floor
import org.json.JSONObject

/**
 * A string "true" or a number is not coerced and yields null.
 */
internal fun JSONObject.boolOrNull(key: String): Boolean? = opt(key) as? Boolean
internal fun JSONObject.stringOr(key: String): String = opt(key) as? String ?: ""
// Strict number read: NaN/Inf and non-integral values yield 0 rather than
// whatever `.toXxx()` truncates to.
internal fun JSONObject.longOr(key: String): Long {
    val value = opt(key)
    return when (value) {
        is Int -> value.toLong()
        is Long -> value
        is Number -> {
            val d = value.toDouble()
            // 2.5 gives 0 but 3.0 gives 3; finite doubles beyond the Long range clamp to
            // Long.MIN_VALUE or MAX_VALUE.
            if (d.isNaN() || d.isInfinite() || d != floor(d)) 0L else d.toLong()
        }

        else -> 0L
    }
}
// Narrows the longOr result; values outside the Int range are truncated.
internal fun JSONObject.intOr(key: String): Int = longOr(key).toInt()
