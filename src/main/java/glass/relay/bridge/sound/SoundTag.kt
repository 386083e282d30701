package glass.relay.bridge.sound

/**
 * A parsed tag: kind + value, written as "kind:value".
 */
data class SoundTag(val kind: String, val value: String) {
    val raw: String get() = "$kind:$value"

    companion object {
        /** upper bound of the tag length */
        const val MAX_LENGTH = 200

        /**
         * Trim, then check length, whitespace and the "kind:value" form.
         * Does not throw: anything malformed gives null.
         */
        fun parse(raw: String?): SoundTag? {
            // Trimmed first, so surrounding whitespace doesn't count toward the length limit.
            val tag = raw?.trim()?.takeIf { it.isNotEmpty() }?.takeIf { it.length <= MAX_LENGTH } ?: return null
            if (tag.any { it.isWhitespace() }) return null
            // The first colon splits, so "a:b:c" gives kind "a" and value "b:c".
            val colon = tag.indexOf(':').takeIf { it >= 0 } ?: return null
            val kind = tag.substring(0, colon)
            val value = tag.substring(colon + 1)
            // Input such as ":x" or "x:" is rejected.
            if (kind.isEmpty() || value.isEmpty()) return null
            return SoundTag(kind, value)
        }
    }
}
