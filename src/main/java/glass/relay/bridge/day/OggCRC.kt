package glass.relay.bridge.day

/**
 * Ogg page CRC: polynomial `0x04C11DB7`, zero initial value, not reflected, no final
 * XOR. The table is computed once, at class load.
 */
internal object OggCRC {
    /**
     * Entry i is the CRC of the single byte i aligned to the top of the 32-bit register, so
     * checksum can consume a whole byte per step.
     */
    private val table: IntArray = IntArray(256).also { table ->
        for (i in table.indices) {
            var crc = i shl 24
            repeat(8) {
                // Read bit 31 BEFORE the shift — reading it after always sees zero.
                val top = crc and 0x8000_0000.toInt()
                crc = crc shl 1
                if (top != 0) crc = crc xor 0x04C1_1DB7.toInt()
            }
            table[i] = crc
        }
    }

    fun checksum(bytes: ByteArray, from: Int = 0, until: Int = bytes.size): Int {
        var crc = 0
        for (i in from until until) {
            val byte = bytes[i].toInt() and 0xFF
            // The top byte of the running CRC, mixed with the next input byte, picks the entry;
            // the shift pushes that byte out.
            crc = (crc shl 8) xor table[(crc ushr 24) xor byte]
        }
        return crc
    }
}
