package glass.relay.bridge.conversation

/**
 * Secret text held as a CharArray rather than a String, so it can be wiped.
 *
 * There is no `==`, no `hashCode` and no readable `toString`, so the value does not leak
 * into logs or map keys. [clear] zeroes the characters once the value is no longer needed.
 */
class SecretText private constructor(private var chars: CharArray) {

    /** Whitespace-only counts as blank. */
    val isBlank: Boolean get() = chars.all(Char::isWhitespace)

    val isEmpty: Boolean get() = chars.isEmpty()

    /** The held value as a String, for putting it on the wire. */
    internal fun reveal(): String = String(chars)

    /** Whether the held characters equal [value]. */
    internal fun matches(value: String): Boolean {
        if (chars.size != value.length) return false
        // Compares in place, so no String of the secret is built.
        return chars.indices.all { index -> chars[index] == value[index] }
    }

    /** Zeroes the characters and drops them. */
    fun clear() {
        // Zeroed before being dropped, so the old array no longer holds the characters.
        chars.fill('\u0000')
        // After clearing, isEmpty and isBlank are both true, so a cleared value counts as
        // unfilled.
        chars = CharArray(0)
    }

    override fun toString(): String = MASK

    companion object {
        /** What is printed in place of the value. */
        const val MASK = "SecretText(•••)"

        /** Takes a COPY, so a caller's array is not a second place the characters are held. */
        fun of(chars: CharArray): SecretText = SecretText(chars.copyOf())

        fun of(text: CharSequence): SecretText {
            val chars = CharArray(text.length)
            // Copies char by char, so no String of the value is made here.
            for (i in chars.indices) chars[i] = text[i]
            return SecretText(chars)
        }

        /** Clears every [SecretText] among the map's values; other values are ignored. */
        fun clearAll(values: Map<String, Any?>) {
            values.values.forEach { (it as? SecretText)?.clear() }
        }
    }
}
