package glass.relay.bridge.people

/**
 * How to reach someone by text, written in the one shape that is sent on: `+` then the digits and
 * nothing else, eight to fifteen of them (E.164).
 *
 * [reading] takes a two-letter country hint and, for a region in [nanpRegions], turns a bare
 * ten-digit number, or an eleven-digit one starting with `1`, into `+1…` on its own. Any other
 * bare national number is refused rather than guessed at.
 *
 * Works on exactly what is typed.
 */
object MobileNumber {
    sealed class Reading {
        /** Nothing typed yet. */
        data object Empty : Reading()
        /** Ready to send; [value] is the E.164 string to save. */
        data class E164(val value: String) : Reading()
        /** Incomplete or ambiguous; [why] names what is wrong. */
        data class Invalid(val why: Why) : Reading()

        val number: String? get() = (this as? E164)?.value
    }

    enum class Why { DIGITS_ONLY, LENGTH, COUNTRY_CODE, NOT_USABLE }

    /** Regions whose numbers are the NANP: a country code we can supply safely. */
    val nanpRegions = setOf("", "")

    /**
     * Read what the person has typed. [region] is the caller's two-letter country hint or null.
     * Whitespace and formatting characters are dropped and never stored.
     */
    fun reading(typed: String, region: String?): Reading {
        val stripped = typed.filterNot { it.isWhitespace() || it in "" }
        if (stripped.isEmpty()) return Reading.Empty
        val plus = stripped.startsWith("+")
        val digits = if (plus) stripped.drop(1) else stripped
        if (digits.isEmpty() || digits.any { it !in '0'..'9' }) return Reading.Invalid(Why.DIGITS_ONLY)
        if (plus) {
            return if (digits.length in 8..15) Reading.E164("+$digits") else Reading.Invalid(Why.LENGTH)
        }
        // No `+`: only a full NANP number in a NANP region still identifies itself.
        val inNanp = region?.uppercase() in nanpRegions
        return when {
            inNanp && digits.length == 10 -> Reading.E164("+1$digits")
            inNanp && digits.length == 11 && digits.startsWith("1") -> Reading.E164("+$digits")
            else -> Reading.Invalid(Why.COUNTRY_CODE)
        }
    }

    /**
     * The E.164 string broken into shapes people read: a `+1` number with ten digits becomes
     * `+1 415 555 0123`. Anything else is returned as is.
     */
    fun spelled(e164: String): String =
        if (e164.length == 12 && e164.startsWith("+1")) {
            val d = e164.drop(2)
            "+1 ${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6)}"
        } else e164
}
