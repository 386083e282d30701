package glass.relay.bridge.redeem

/**
 * What the user has typed so far, as one of six states.
 *
 * The string is lenient: hyphens, whitespace, case and en/em dashes are all noise around the 12 symbols
 * that matter. [Incomplete] and [Unreadable] carry real counts.
 */
sealed class SerialEntry {
    /** No symbols and nothing stray typed. */
    data object Empty : SerialEntry()

    /**
     * Fewer than 12 serial symbols, and no stray characters.
     *
     * [symbols] is how many serial symbols have been typed.
     */
    data class Incomplete(val symbols: Int) : SerialEntry()

    /**
     * Twelve symbols with a matching check symbol, normalised to canonical form.
     *
     * [serial] is the wire value.
     */
    data class Valid(override val serial: Serial) : SerialEntry()

    /**
     * Twelve real symbols, and the last one is not the check symbol the rest produce.
     */
    data object Mistyped : SerialEntry()

    /** More than 12 serial symbols, or more than 64 characters typed. */
    data object TooLong : SerialEntry()

    /**
     * Fewer than 12 symbols, with characters that are neither symbols nor separators.
     *
     * [symbols] is how many valid symbols we do have; [stray] is how many characters we could not place.
     */
    data class Unreadable(val symbols: Int, val stray: Int) : SerialEntry()

    /** The serial, when [canRedeem]; null everywhere else. */
    open val serial: Serial? get() = null

    /** Whether there is a serial to redeem. */
    val canRedeem: Boolean get() = serial != null

    /**
     * The message to surface, or null for empty, in-progress and valid entries.
     */
    val fault: RedeemCopy?
        get() = when (this) {
            is Valid -> null
            is Empty, is Incomplete -> null
            is Unreadable -> RedeemCopy.EntryUnreadable
            Mistyped -> RedeemCopy.EntryMistyped
            TooLong -> RedeemCopy.EntryTooLong
        }

    companion object {
        /** The 32 serial symbols. */
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

        /** Unicode whitespace code points that count as separators. */
        private val WHITE_SPACE: Set<Int> = buildSet {
            // Includes no-break spaces (160, 8239), so pasted serials carrying them still read.
            addAll(9..13)
            add(32)
            add(133)
            add(160)
            add(5760)
            addAll(8192..8202)
            add(8232)
            add(8233)
            add(8239)
            add(8287)
            add(12288)
        }

        /**
         * Read what the user has typed.
         *
         * Errors resolve in order: TooLong, then Mistyped, then Unreadable.
         */
        fun read(typed: String): SerialEntry {
            // Checked on raw UTF-16 length, so separators and stray characters count toward the
            // 64.
            if (typed.length > 64) return TooLong

            var body = StringBuilder()
            var stray = 0
            // Uppercasing first lets lower-case i, l and o fold too.
            val upper = typed.uppercase()
            var index = 0
            while (index < upper.length) {
                val codePoint = upper.codePointAt(index)
                // Steps by code point, so an emoji or other surrogate pair counts as one stray
                // character.
                index += Character.charCount(codePoint)
                val folded = fold(codePoint)
                when {
                    // The ASCII guard keeps Char() away from code points above 0xFFFF, which it
                    // rejects.
                    folded < 128 && Char(folded) in ALPHABET -> body.append(Char(folded))
                    isSeparator(codePoint) -> Unit
                    else -> stray += 1
                }
            }

            // Too many symbols wins over any stray count.
            if (body.length > 12) return TooLong

            // Exactly twelve symbols ignores stray characters; they only matter for shorter
            // entries.
            if (body.length == 12) {
                // The first eleven symbols produce the check symbol the twelfth must equal.
                val bodyText = body.substring(0, 11)
                if (body.last() != Serial.checkSymbol(bodyText)) return Mistyped
                return Valid(Serial.canonical(body.toString()))
            }

            // Stray characters alone, with no symbols, give Unreadable(0, n) rather than Empty.
            if (stray > 0) return Unreadable(symbols = body.length, stray = stray)
            if (body.isEmpty()) return Empty
            return Incomplete(symbols = body.length)
        }

        /**
         * Fold look-alikes: `I` and `L` read as `1`, `O` as `0`.
         */
        private fun fold(codePoint: Int): Int = when (codePoint) {
            'I'.code, 'L'.code -> '1'.code
            'O'.code -> '0'.code
            else -> codePoint
        }

        /** Hyphen, en dash, em dash and whitespace are skipped. */
        private fun isSeparator(codePoint: Int): Boolean =
            codePoint == '-'.code || codePoint == 0x2013 || codePoint == 0x2014 || codePoint in WHITE_SPACE
    }
}
