package glass.relay.bridge.conversation

import java.util.Base64
import kotlin.math.max

/** A picture's on-wire size cap and the ladder of sizes tried to fit under it.
 *  Pure: the encoding itself is left to the caller of [firstFitting]. */
object PictureBudget {
    /** The most a picture may weigh, going out or coming in. */
    const val MAX_BYTES: Int = 128 * 1024

    /** The rungs [firstFitting] tries, largest and sharpest first. */
    val LADDER: List<Rung> = listOf(
        Rung(side = 1600, quality = null), // PNG, lossless
        Rung(side = 1600, quality = 80),
        Rung(side = 1200, quality = 70),
        Rung(side = 1000, quality = 60),
        Rung(side = 800, quality = 50),
        Rung(side = 640, quality = 40),
    )

    /** One rung: the longest side it keeps, and the JPEG quality it is written at -
     *  a null quality marks the lossless PNG rung. */
    data class Rung(val side: Int, val quality: Int?) {
        // A null quality alone marks the lossless rung; every other rung is JPEG.
        val isPNG: Boolean get() = quality == null
    }

    /** Whether a picture of [bytes] bytes is non-empty and within [MAX_BYTES]. */
    fun fits(bytes: Int): Boolean = bytes in 1..MAX_BYTES

    /** The size to draw a `width`x`height` image at so that its longest side is at
     *  most [side]: downscale only, the ratio kept, at least one pixel per side.
     *  An unknown size (a side that is not positive) comes back as a pair of zeros. */
    fun scale(width: Int, height: Int, side: Int): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return 0 to 0
        val longest = max(width, height)
        // Returned unchanged when already within side, so a small picture is never upscaled.
        if (longest <= side) return width to height // never upscale - a small picture stays small
        // Example: 4000x3000 at side 1600 gives a ratio of 0.4, so 1600x1200.
        val ratio = side.toDouble() / longest.toDouble()
        // Keeps a thin side from rounding to zero: 5000x1 at 1600 scales to 0.32, kept as 1.
        val scaledWidth = max(1, Math.round(width * ratio).toInt())
        val scaledHeight = max(1, Math.round(height * ratio).toInt())
        return scaledWidth to scaledHeight
    }

    /** The bytes [encode] produces for the first rung whose result fits; null when
     *  no rung does. */
    inline fun firstFitting(encode: (Rung) -> ByteArray?): ByteArray? =
        LADDER.firstNotNullOfOrNull { rung -> encode(rung)?.takeIf { fits(it.size) } }

    /** A picture's bytes as standard base64 text held in a [SecretText]; the
     *  intermediate buffers are zeroed once copied. */
    fun value(bytes: ByteArray): SecretText {
        val base64 = Base64.getEncoder().encode(bytes)
        val chars = CharArray(base64.size)
        // Base64 output is ASCII, so each byte maps to exactly one char.
        for (i in base64.indices) chars[i] = base64[i].toInt().toChar()
        // Cleared as soon as it has been copied, leaving the text only in the SecretText.
        base64.fill(0)
        val text = SecretText.of(chars)
        chars.fill('\u0000')
        return text
    }
}
