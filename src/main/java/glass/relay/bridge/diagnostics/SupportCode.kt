package glass.relay.bridge.diagnostics

import java.security.MessageDigest

/**
 * A short, one-way code for an install, for support to correlate one install's rows
 * without the install id itself.
 *
 * 8 Crockford-base32 characters from the first 40 bits of SHA-256(install); the
 * alphabet has no I, L, O, or U.
 */
object SupportCode {
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    fun code(install: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(install.toByteArray(Charsets.UTF_8))
        // 5 bytes = 40 bits = 8 five-bit symbols.
        var bits = 0L
        for (i in 0 until 5) bits = (bits shl 8) or (digest[i].toLong() and 0xFF)
        val builder = StringBuilder(8)
        for (i in 7 downTo 0) builder.append(ALPHABET[(bits shr (i * 5) and 0x1F).toInt()])
        return builder.toString()
    }

    /** One-way hash of a link [token], truncated to 32 characters. null when [token]
     *  lacks the expected prefix, is longer than 128 UTF-8 bytes, or holds anything
     *  but printable ASCII. */
    fun linkHash(token: String): String? {
        if (!token.startsWith("") || token.toByteArray(Charsets.UTF_8).size > 128) return null
        if (token.any { it.code < 0x21 || it.code >= 0x7f }) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
        return "" + digest.joinToString("") { "".format(it) }.take(32)
    }
}
