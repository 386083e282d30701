package glass.relay.bridge.attach

import kotlin.math.roundToInt

/** How a photo is shrunk to travel: a ladder of sizes and qualities tried in turn until one fits. */
object AttachmentBudget {
    /** One try: the longest side in pixels and the JPEG quality, 0 to 1. */
    data class Rung(val side: Int, val quality: Float)

    /** The most a photo may weigh once encoded. */
    const val MAX_BYTES = 1024 * 1024

    val LADDER: List<Rung> = listOf(
        Rung(1600, 0.85f),
        Rung(1600, 0.7f),
        Rung(1280, 0.7f),
        Rung(1024, 0.6f),
        Rung(800, 0.5f),
    )

    /** The first encoding, rung by rung, that weighs at most [MAX_BYTES]; null when none does. */
    fun firstFitting(encode: (Rung) -> ByteArray): ByteArray? {
        for (rung in LADDER) {
            val bytes = encode(rung)
            if (bytes.size <= MAX_BYTES) return bytes
        }
        return null
    }

    /** [width] by [height] with the longest side brought down to [side]; never enlarged. */
    fun scale(width: Int, height: Int, side: Int): Pair<Int, Int> {
        val longest = maxOf(width, height)
        if (longest <= side) return width to height
        val factor = side.toDouble() / longest
        return (width * factor).roundToInt() to (height * factor).roundToInt()
    }

    private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /** Whether [raw] starts with the PNG signature. */
    fun isPng(raw: ByteArray): Boolean =
        raw.size >= PNG.size && PNG.indices.all { raw[it] == PNG[it] }
}
