package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * A connector's brand mark: the brand color plus its glyph path, or a logo
 * when the mark carries one. Decoded with strict fail-closed validation: a
 * malformed color or an unparseable path drops the whole mark (it never
 * half-applies).
 */
data class ConnectorMark(
    val color: Int,
    val glyph: List<BrandMark.Segment>,
    val logo: ConnectorLogo? = null,
) {
    companion object {
        /**
         * Decodes a brand mark blob into a [ConnectorMark], failing closed on
         * any malformed field: a bad color or unparseable glyph data drops the
         * whole mark.
         *
         * @param value The raw mark object, or null.
         * @return The decoded mark, or null when the blob is absent or
         * malformed.
         */
        fun decode(value: JSONObject?): ConnectorMark? {
            if (value == null) return null
            // A decodable logo takes precedence over color and path.
            ConnectorLogo.decode(value)?.let { return ConnectorMark(color = 0, glyph = emptyList(), logo = it) }
            // A missing or non-string color or path drops the whole mark instead of falling back
            // to a default.
            val hex = value.opt("color") as? String ?: return null
            val path = value.opt("path") as? String ?: return null
            // Exactly six hex digits: no '#' prefix, no alpha byte and no sign, so toInt(16) stays
            // within 0..0xFFFFFF; "0052CC" gives 21196.
            if (hex.length != 6 || !hex.all { it.isHex() }) return null
            val color = hex.toInt(16)
            val glyph = BrandMark.parse(path) ?: return null
            return ConnectorMark(color = color, glyph = glyph, logo = null)
        }
    }
}
