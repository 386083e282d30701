package glass.relay.bridge.meet

import kotlin.math.floor

/** Sizes a picture to fit a box, measured in points (pixels divided by scale), never scaled
 * up, each side rounded down. */
object PhotoFit {
    /** The default longest side. */
    const val MAX_SIDE = 220.0

    data class Size(val width: Double, val height: Double)

    /** Fits [pixels] in a square of [maxSide]; a zero size when [maxSide] is not positive. */
    fun size(pixels: Size, scale: Double, maxSide: Double = MAX_SIDE): Size =
        if (maxSide <= 0) Size(0.0, 0.0) else size(pixels, scale, Size(maxSide, maxSide))

    /** Held by the most it fits in the [within] box or at most 100 percent, whichever is
     * smaller: never scaled up. Any non-positive input gives a zero size. */
    fun size(pixels: Size, scale: Double, within: Size): Size {
        /**
         * Checked before dividing, so a zero scale or box never reaches the division.
         */
        if (pixels.width <= 0 || pixels.height <= 0 || scale <= 0 || within.width <= 0 || within.height <= 0) {
            return Size(0.0, 0.0)
        }
        val width = pixels.width / scale
        val height = pixels.height / scale
        /**
         * Example: 800x400 pixels at scale 2 is 400x200 points; in a 200 box resolved = min(1,
         * 0.5, 1) = 0.5, giving 200x100.
         */
        val resolved = minOf(1.0, within.width / width, within.height / height)
        return Size(floor(width * resolved), floor(height * resolved))
    }
}
