/*
 * Describes an image or video attachment and derives display values from it: an aspect ratio, a
 * clock-style length caption and a size fitted into a box. decode builds an instance from a
 * JSONObject and returns null unless type, sha256, name and bytes all pass their checks. Seconds,
 * width and height are optional and are dropped when invalid. aspect feeds fitted, and maxHeight
 * gives a height bound that fitted can take.
 */
package glass.relay.bridge.conversation

import kotlin.math.max
import kotlin.math.round as rint

import org.json.JSONObject

/** An image or video attachment descriptor. */
data class IntentMedia(
    val type: String,
    val name: String,
    val bytes: Long,
    val sha256: String,
    val seconds: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
) {
    val isVideo: Boolean get() = type.startsWith("video/")
    val isImage: Boolean get() = type.startsWith("image/")

    /** The media frame's aspect from its intrinsic size (9:16 default), kept within 1:3 to 3:1. */
    val aspect: Double
        get() = if (width != null && height != null && width > 0 && height > 0)
            (width.toDouble() / height).coerceIn(1.0 / 3.0, 3.0) else DEFAULT_ASPECT

    /** Clock-style caption for video; null when there is no usable length. */
    val lengthText: String?
        get() {
            val shown = seconds ?: return null
            if (!isVideo || shown < 0.5) return null
            // Rounds to whole seconds first, so 59.6 shows as 1:00 and 3725.4 shows as 1:02:05.
            val wholeSeconds = rint(shown).toInt()
            val hours = wholeSeconds / 3600
            val minutes = (wholeSeconds % 3600) / 60
            val remaining = wholeSeconds % 60
            return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, remaining)
                else "%d:%02d".format(minutes, remaining)
        }

    /** Fits the frame into [width] × [maxHeight], keeping its aspect. */
    fun fitted(width: Double, maxHeight: Double): Pair<Double, Double> {
        // Negative inputs clamp to zero, so neither result is negative.
        val safeWidth = max(0.0, width)
        val safeMaxHeight = max(0.0, maxHeight)
        val widthFromHeight = safeWidth / aspect
        // widthFromHeight is the height the full width would need. When that is too tall, the
        // height is pinned and the width shrinks. For example, aspect 0.5625, width 320 and
        // maxHeight 300 give 568.9 > 300, so the result is 169 × 300.
        return if (widthFromHeight > safeMaxHeight) {
            rint(safeMaxHeight * aspect) to rint(safeMaxHeight)
        } else rint(safeWidth) to rint(widthFromHeight)
    }

    companion object {
        const val NAME_CAP = 240
        const val DEFAULT_ASPECT = 9.0 / 16.0
        /**
         * Takes 45% of the screen height, bounded to 160..360. For example, 600 gives 270 and 1000
         * gives 360.
         */
        fun maxHeight(screenHeight: Double): Double =
            minOf(360.0, maxOf(160.0, rint(screenHeight * 0.45)))

        fun decode(value: Any?): IntentMedia? {
            val map = value as? JSONObject ?: return null
            val type = (map.opt("type") as? String)?.lowercase() ?: return null
            // Requires the video/ or image/ prefix plus at least one more character.
            if (!(type.startsWith("video/") || type.startsWith("image/")) || type.length <= 6) return null
            val hash = map.opt("sha256") as? String ?: return null
            // Only 64 lowercase hex characters pass. The type is lowercased, but the hash is not.
            if (hash.length != 64 || hash.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
            val name = map.opt("name") as? String ?: return null
            if (name.isBlank() || name.length > NAME_CAP) return null
            val declaredBytes = (map.opt("bytes") as? Number)?.toDouble() ?: return null
            // Bytes must be a whole number from 1 up to below 9e18, which keeps toLong within Long
            // range.
            if (declaredBytes < 1 || declaredBytes != kotlin.math.floor(declaredBytes) ||
                declaredBytes >= 9e18) return null
            fun positiveDouble(key: String): Double? = (map.opt(key) as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it > 0 }
            // Fractional or oversized dimensions become null rather than rejecting the media.
            fun dimension(key: String): Int? = positiveDouble(key)?.takeIf {
                it == kotlin.math.floor(it) && it <= 100_000
            }?.toInt()
            return IntentMedia(type, name, declaredBytes.toLong(), hash, positiveDouble("seconds"),
                dimension("width"), dimension("height"))
        }
    }
}
