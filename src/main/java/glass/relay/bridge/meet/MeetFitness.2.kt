package glass.relay.bridge.meet

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/// Trims the text; blank or missing text is `null`.
internal fun String?.fitnessClean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/// Reads one whole number out of a payload's free-form JSON value; anything else, a negative
/// or a non-finite number is missing, so a figure we cannot read is a figure we do not invent.
internal fun Any?.fitnessWhole(): Int? {
    val number = this as? Number ?: return null
    val value = number.toDouble()
    if (!value.isFinite() || value < 0.0) return null
    // Rounds to the nearest whole, half up: 2.5 gives 3 and 0.4 gives 0.
    return Math.round(value).toInt()
}

/// Decodes percent-encoded UTF-8; `null` when the encoding is damaged.
internal fun String.percentDecoded(): String? {
    if (!contains('%')) return this
    val bytes = ByteArrayOutputStream()
    var i = 0
    while (i < length) {
        when (val char = this[i]) {
            '%' -> {
                // A '%' needs two more characters after it, so a trailing "%4" counts as damaged.
                if (i + 2 >= length) return null
                val byte = substring(i + 1, i + 3).toIntOrNull(16) ?: return null
                bytes.write(byte)
                i += 3
            }
            else -> {
                bytes.write(char.toString().toByteArray(Charsets.UTF_8))
                i += 1
            }
        }
    }
    // A fresh decoder reports malformed bytes by throwing rather than substituting, which is what
    // lets damaged encoding come back as null.
    val decoder = Charsets.UTF_8.newDecoder()
    return try {
        decoder.decode(ByteBuffer.wrap(bytes.toByteArray())).toString()
    } catch (e: CharacterCodingException) {
        null
    }
}
