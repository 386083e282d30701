package glass.relay.bridge.steer

import kotlin.math.max
import kotlin.math.roundToInt

/// Fits a captured frame under the wire's base-64 size budget.
object SteerPictureFit {
    /**
     * The budget is on the base-64 length, not on the raw byte count.
     */
    const val MAX_BASE64 = 460800

    const val MAX_SIDE = 1280

    /// Quality steps, tried first at the starting size.
    val QUALITIES = listOf(82, 70, 58, 45)

    /// Then smaller sides at the last quality.
    val SIDES = listOf(1024, 800, 640)

    const val MIME = "image/jpeg"

    class Fitted(val bytes: ByteArray, val width: Int, val height: Int)

    /**
     * Base 64 pads to whole four-character groups, so 100 bytes give ((100 + 2) / 3) * 4 = 136.
     */
    fun base64Length(bytes: Int): Int = ((bytes + 2) / 3) * 4

    /**
     * This keeps the aspect ratio, so 1920x1080 at side 1280 gives 1280x720, and neither side
     * drops below 1.
     */
    fun scaled(width: Int, height: Int, side: Int): Pair<Int, Int> {
        val longest = max(width, height)
        if (longest <= side) return width to height
        val ratio = side.toDouble() / longest
        return max(1, (width * ratio).roundToInt()) to max(1, (height * ratio).roundToInt())
    }

    /// Returns null when no step fits or when encoding fails.
    fun fit(width: Int, height: Int, encode: (Int, Int, Int) -> ByteArray?): Fitted? {
        val (startW, startH) = scaled(width, height, MAX_SIDE)
        for (quality in QUALITIES) {
            // A failed encode ends the whole fit instead of moving on to the next step.
            val bytes = encode(startW, startH, quality) ?: return null
            if (base64Length(bytes.size) <= MAX_BASE64) return Fitted(bytes, startW, startH)
        }
        for (side in SIDES) {
            val (w, h) = scaled(width, height, side)
            // A side that yields the starting size was already tried at the last quality, so it is
            // skipped.
            if (w == startW && h == startH) continue
            val bytes = encode(w, h, QUALITIES.last()) ?: return null
            if (base64Length(bytes.size) <= MAX_BASE64) return Fitted(bytes, w, h)
        }
        return null
    }
}
