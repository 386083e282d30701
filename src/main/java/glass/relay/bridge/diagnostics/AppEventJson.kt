package glass.relay.bridge.diagnostics

/**
 * Hand-built JSON for strings and field values. Escaping covers `"` `\` and the named `\n` `\r` `\t`; every
 * other C0 control is written as `\uXXXX`. Nothing else is escaped.
 */
internal object AppEventJson {

    fun string(text: String, out: StringBuilder) {
        out.append('"')
        for (ch in text) {
            when {
                ch == '"' -> out.append("\\\"")
                ch == '\\' -> out.append("\\\\")
                ch == '\n' -> out.append("\\n")
                ch == '\r' -> out.append("\\r")
                ch == '\t' -> out.append("\\t")
                ch.code < 0x20 -> out.append(String.format("\\u%04x", ch.code))
                else -> out.append(ch)
            }
        }
        out.append('"')
    }

    /** A whole number within the safe-integer range prints without a fraction; a non-finite number prints as null. */
    fun value(value: AppEventValue, out: StringBuilder) {
        when (value) {
            is AppEventValue.Id -> string(value.raw, out)
            is AppEventValue.Whole -> out.append(value.value)
            is AppEventValue.Flag -> out.append(if (value.on) "true" else "false")
            is AppEventValue.Num -> {
                val n = value.value
                when {
                    // A whole value up to 2^53 − 1 converts to Long exactly. For example, 3.0
                    // prints "3" and -0.0 prints "0". Past that bound, 1e16 prints "1.0E16".
                    n.isFinite() && n == kotlin.math.floor(n) && kotlin.math.abs(n) <= AppEventLimits.MAX_SAFE_INTEGER ->
                        out.append(n.toLong())
                    // A finite value with a fraction uses Double.toString, so 0.5 prints "0.5".
                    n.isFinite() -> out.append(n.toString())
                    else -> out.append("null")
                }
            }
        }
    }
}
