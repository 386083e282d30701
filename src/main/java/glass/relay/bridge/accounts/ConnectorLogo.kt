package glass.relay.bridge.accounts

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * A connector's brand mark, translated from JSON: either a vector form (a
 * [box] and its [layers] in paint order) or a raster form ([png] bytes, with
 * no box and no layers).
 *
 * Everything parsed here is untrusted input, so the parser is bounded and a
 * malformed value yields null rather than a crash.
 */
data class ConnectorLogo(val box: Box?, val layers: List<Layer>, val png: ByteArray?) {

    // The raster bytes are compared by content.
    override fun equals(other: Any?): Boolean =
        other is ConnectorLogo && other.box == box && other.layers == layers && png.contentEquals(other.png)

    /**
     * Hashes the raster bytes by content so it agrees with equals.
     */
    override fun hashCode(): Int =
        ((box?.hashCode() ?: 0) * 31 + layers.hashCode()) * 31 + (png?.contentHashCode() ?: 0)

    /** The mark's bounding box in its own space. */
    data class Box(val x: Double, val y: Double, val width: Double, val height: Double)

    /** One layer of the mark: contours, the color that paints them, its
     *  alpha, and its fill rule. */
    data class Layer(
        val segments: List<BrandMark.Segment>,
        val fill: Int,
        val opacity: Double,
        val evenOdd: Boolean,
    )

    companion object {
        /** Cap on the number of layers in the vector form. */
        const val MAX_LAYERS = 400
        /** Cap on decoded raster bytes. */
        const val MAX_PNG = 32_768

        private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

        /** The logo from a brand entry. `null` when the vector form is
         *  malformed, or the raster bytes are not a sane PNG. */
        fun decode(value: JSONObject): ConnectorLogo? {
            // A non-empty "png" string decides the form, and any vector fields are then ignored. A
            // non-string "png" is skipped and the vector form is tried.
            val encoded = value.opt("png") as? String
            if (!encoded.isNullOrEmpty()) {
                val bytes = try {
                    // The basic decoder refuses line breaks and other characters outside its
                    // alphabet, and that failure yields null.
                    Base64.getDecoder().decode(encoded)
                } catch (e: IllegalArgumentException) {
                    return null
                }
                // The cap applies to the decoded bytes, so the encoded text may be about a third
                // longer.
                if (bytes.isEmpty() || bytes.size > MAX_PNG) return null
                // PNG signature, checked by hand on the raw wire bytes.
                if (bytes.size < 4 || !bytes.copyOfRange(0, 4).contentEquals(PNG_SIGNATURE)) return null
                return ConnectorLogo(null, emptyList(), bytes)
            }
            // With neither a raster nor a layer list present, the result is null.
            val layers = value.opt("layers") as? JSONArray ?: return null
            if (layers.length() == 0 || layers.length() > MAX_LAYERS) return null
            val box = (value.opt("box") as? JSONArray) ?: return null
            if (box.length() != 4) return null
            // Non-numeric entries are dropped here, so the size check below catches them.
            val b = (0 until 4).mapNotNull { i -> number(box.opt(i)) }
            if (b.size != 4 || b[2] <= 0.0 || b[3] <= 0.0) return null
            // NaN sizes pass the comparison above and are refused here.
            if (!b.all { it.isFinite() }) return null
            // One bad layer refuses the whole logo, so no partial mark is ever returned.
            val parsed = ArrayList<Layer>(layers.length())
            for (i in 0 until layers.length()) {
                val obj = layers.opt(i) as? JSONObject ?: return null
                val d = obj.opt("d") as? String ?: return null
                val segments = BrandMark.parse(d)?.takeIf { it.isNotEmpty() } ?: return null
                val fill = color(obj.opt("fill") as? String ?: return null) ?: return null
                // A missing or non-numeric opacity means fully opaque.
                val opacity = number(obj.opt("opacity")) ?: 1.0
                if (!opacity.isFinite() || opacity < 0.0 || opacity > 1.0) return null
                val rule = (obj.opt("rule") as? String).orEmpty()
                // Only "evenodd" or no rule is accepted, and any other rule name refuses the logo.
                // With no rule, evenOdd stays false.
                if (rule.isNotEmpty() && rule != "evenodd") return null
                parsed.add(Layer(
                    segments = segments,
                    fill = fill,
                    // The opacity is painted as given, so zero is fully transparent.
                    opacity = opacity,
                    evenOdd = rule == "evenodd",
                ))
            }
            return ConnectorLogo(Box(b[0], b[1], b[2], b[3]), parsed, null)
        }

        private fun number(value: Any?): Double? = (value as? Number)?.toDouble()

        /** Exactly `#rrggbb` into its RGB value. */
        private fun color(hex: String): Int? {
            if (hex.length != 7 || hex.first() != '#') return null
            if (!hex.substring(1).all { it.isHex() }) return null
            // "#ff8000" gives 0xFF8000 (16744448). There are no alpha bits, so the value always
            // fits in a positive Int.
            return hex.substring(1).toInt(16)
        }
    }
}
