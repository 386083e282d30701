package com.pritezo.wearkit.base.utils

import java.util.Locale

object BytesUtil {

    /** Upper-case hex with a space between bytes, for logs; null gives "". */
    @JvmStatic
    fun bytes2HexStr(bytes: ByteArray?): String =
        bytes?.joinToString(" ") { String.format(Locale.US, "%02X", it.toInt() and 0xFF) } ?: ""

    /** Plain lower-case hex, the form stored in preferences. */
    @JvmStatic
    fun internalBytes2HexStr(bytes: ByteArray): String =
        bytes.joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 0xFF) }

    /** The inverse of [internalBytes2HexStr]; a trailing odd character is dropped. */
    @JvmStatic
    fun internalHexStr2Bytes(text: String): ByteArray =
        ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** An unsigned value of [length] bytes at [offset], little-endian unless [bigEndian]. */
    @JvmStatic
    fun bytes2Int(bytes: ByteArray, offset: Int, length: Int, bigEndian: Boolean): Int {
        var value = 0
        for (i in 0 until length) {
            val b = bytes[offset + if (bigEndian) i else length - 1 - i].toInt() and 0xFF
            value = (value shl 8) or b
        }
        return value
    }

    @JvmStatic
    fun bytes2Short(bytes: ByteArray, offset: Int, length: Int, bigEndian: Boolean): Short =
        bytes2Int(bytes, offset, length, bigEndian).toShort()
}
