package glass.relay.bridge.protocol

/**
 * 16-bit CRC of the glasses' large-data frames and firmware images: polynomial `0x1021`,
 * all-ones initial value, not reflected, no final XOR. An empty input gives all ones.
 */
object Crc16 {
    fun of(bytes: ByteArray): Int {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xFFFF
        }
        return crc
    }
}
